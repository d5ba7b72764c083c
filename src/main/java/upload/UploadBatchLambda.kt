/*
 * Hands the captured batch to the manager's storage in one saveAll call.
 */
package upload

internal class UploadBatchLambda(
	private val manager: UploadManager,
	private val batch: List<Any>
) : suspend () -> Unit {
	@Suppress("UNCHECKED_CAST")
	override suspend fun invoke() {
		val storage = manager.storage
		storage.saveAll(batch as List<Any?>)
	}
}
