/*
 * Returns the addresses of a CIDR subnet that accept a TCP connection, probing each host
 * concurrently as a coroutine on a thread pool that is built for one scan and closed after all
 * probes finish.
 */
@file:JvmName("HostScannerKt")

package org.valrotor.server

import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.Executors

import kotlinx.coroutines.async
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

import org.apache.commons.net.util.SubnetUtils

/**
 * Launches every call of f at once, then awaits them in list order, so the results match the input
 * order.
 */
fun <A, B> List<A>.pmap(f: suspend (A) -> B): List<B> = runBlocking {
    map { async { f(it) } }.map { it.await() }
}

class HostScanner {
    fun scanNetwork(mask: String): List<String> {
        val subnetUtils = SubnetUtils(mask)

        val subnetInfo = subnetUtils.info

        val availableHosts = ArrayList(subnetInfo.allAddresses.asList())

        // One thread per five hosts plus one, so a /24 subnet gives 254 hosts and 51 threads.
        val threadPool =
            Executors.newFixedThreadPool((availableHosts.size / 5) + 1)

        val dispatcher = threadPool.asCoroutineDispatcher()

        // A host counts as active when it accepts a TCP connection on port 9073 within 5 seconds.
        val innerHostFinder: suspend (String) -> Pair<String, Boolean> = { ipToCheck ->
            withContext(dispatcher) {
                val socketAddress = InetSocketAddress(ipToCheck, 9073)
                val socket = Socket()
                try {
                    socket.connect(socketAddress, 5000)
                    socket.close()
                    Pair(ipToCheck, true)
                } catch (e: Exception) {
                    socket.close()
                    // Any connection failure, including a timeout, marks the host inactive.
                    Pair(ipToCheck, false)
                }
            }
        }

        val activeHosts = availableHosts.pmap(innerHostFinder)
            .filter { it.second }

        // Shuts down the thread pool once pmap has returned.
        dispatcher.close()

        return activeHosts.map { it.first }
    }
}
