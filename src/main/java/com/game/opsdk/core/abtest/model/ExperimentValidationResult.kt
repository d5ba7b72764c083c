/*
 * Result of validating an experiment. The factories build three cases, and needDelay is set only
 * together with isValid being false.
 */
package com.game.opsdk.core.abtest.model

/**
 * 实验验证结果
 */
data class ExperimentValidationResult(
    val isValid: Boolean,
    val needDelay: Boolean = false
) {
    companion object {
        fun valid() = ExperimentValidationResult(isValid = true)
        fun invalid() = ExperimentValidationResult(isValid = false)
        fun needDelay() = ExperimentValidationResult(isValid = false, needDelay = true)
    }
}
