@file:JvmName("HostScannerKt")

package org.valrotor.server

import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking

/**
 * Blocks the caller until every call finishes; results keep the input order.
 */
fun <A, B> List<A>.pmap(f: suspend (A) -> B): List<B> = runBlocking {
    map { async { f(it) } }.map { it.await() }
}
