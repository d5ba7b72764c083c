package com.game.opsdk.ad.manager

/**
 * 一次配置拉取的结果：[AdSuccess] 有新数据，[EmptyFetchResult] 版本未变，[FetchError] 失败
 */
sealed class FetchResult

object EmptyFetchResult : FetchResult()

object FetchError : FetchResult()
