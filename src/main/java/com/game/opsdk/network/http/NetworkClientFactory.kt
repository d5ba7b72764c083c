/*
 * Builds NetworkClient instances backed by NetworkClientImpl. A client can use its default
 * constructor, a NetworkConfig from the caller, or one of two preset configs. Every call
 * constructs a new client, and the factory keeps no state between calls.
 */
package com.game.opsdk.network.http

import network.NetworkClientImpl
import com.game.opsdk.network.config.NetworkConfig
import com.game.opsdk.network.request.NetworkClient

/**
 * 网络客户端工厂
 * 提供统一的客户端实例创建方法
 */
object NetworkClientFactory {
    
    /**
     * 创建默认配置的网络客户端
     */
    fun createDefault(): NetworkClient {
        return NetworkClientImpl()
    }
    
    /**
     * 创建自定义配置的网络客户端
     */
    fun create(config: NetworkConfig): NetworkClient {
        return NetworkClientImpl(config)
    }
    
    /**
     * 创建用于调试的网络客户端
     */
    fun createDebug(): NetworkClient {
        // Debug preset with generous timeouts (10 s connect, 30 s read and write), up to 3 retries
        // spaced 1 s apart, and logging enabled.
        val config = NetworkConfig(
            connectTimeoutMs = 10000L,
            readTimeoutMs = 30000L,
            writeTimeoutMs = 30000L,
            enableRetry = true,
            maxRetryCount = 3,
            retryIntervalMs = 1000L,
            enableLogging = true
        )
        return NetworkClientImpl(config)
    }
    
    /**
     * 创建高性能网络客户端
     */
    fun createHighPerformance(): NetworkClient {
        // High-performance preset that halves the debug timeouts and retry interval, allows only 2
        // retries and turns logging off.
        val config = NetworkConfig(
            connectTimeoutMs = 5000L,
            readTimeoutMs = 15000L,
            writeTimeoutMs = 15000L,
            enableRetry = true,
            maxRetryCount = 2,
            retryIntervalMs = 500L,
            enableLogging = false
        )
        return NetworkClientImpl(config)
    }
}
