package org.valrotor.server

import java.net.ConnectException
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketTimeoutException
import java.util.concurrent.Executors
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.withContext
import org.json.simple.JSONObject

class ESCPOS {

    companion object {
        private const val ESC: Byte = 27
        private const val GS: Byte = 29

        // GS I n: transmit printer ID
        val firmwareVersionCommand = byteArrayOf(GS, 'I'.toByte(), 65)
        val makerNameCommand = byteArrayOf(GS, 'I'.toByte(), 66)
        val modelNameCommand = byteArrayOf(GS, 'I'.toByte(), 67)
        val serialNumberCommand = byteArrayOf(GS, 'I'.toByte(), 68)
    }

    private fun sendCommandToPrinter(socket: Socket, command: ByteArray) {
        val outputStream = socket.getOutputStream()
        outputStream.write(command)
        outputStream.flush()
    }

    private fun getInformationFromPrinter(socket: Socket, command: ByteArray): String {
        sendCommandToPrinter(socket, command)

        var result = ""
        // Each read that waits over 5000 ms throws SocketTimeoutException, which
        // getDeviceDetails(ip) reports as "timeout".
        socket.soTimeout = 5000

        val inputStream = socket.getInputStream()
        while (true) {
            val byte = inputStream.read()
            // A zero byte ends the reply, and so does -1 at end of stream. Each byte becomes one
            // char, so only single-byte text survives intact.
            if (byte > 0) {
                result += byte.toChar()
            } else {
                break
            }
        }

        // the response starts with a '_' header byte
        return result.trimStart('_')
    }

    fun getDeviceDetails(ips: List<String>): List<JSONObject> {
        // One thread per address plus one, so an empty list still gets a one-thread pool.
        val internalThreadPool = Executors.newFixedThreadPool(ips.size + 1)
        val internalThreadPoolContext = internalThreadPool.asCoroutineDispatcher()

        try {
            return ips.pmap { ip -> withContext(internalThreadPoolContext) { getDeviceDetails(ip) } }
        } finally {
            // Closing the dispatcher shuts down the executor behind it.
            internalThreadPoolContext.close()
        }
    }

    fun getDeviceDetails(ip: String): JSONObject {
        val result = JSONObject()
        result["ip"] = ip

        val socket = Socket()
        try {
            socket.connect(InetSocketAddress(ip, 9100), 5000)
            socket.tcpNoDelay = true

            // The queries share one socket in this order; a timeout keeps the fields already
            // filled and skips the rest. Other IO errors propagate to the caller.
            result["firmware_version"] = getInformationFromPrinter(socket, firmwareVersionCommand)
            result["maker_name"] = getInformationFromPrinter(socket, makerNameCommand)
            result["model_name"] = getInformationFromPrinter(socket, modelNameCommand)
            result["serial_number"] = getInformationFromPrinter(socket, serialNumberCommand)
        } catch (exception: ConnectException) {
            result["error"] = "connect"
        } catch (exception: SocketTimeoutException) {
            result["error"] = "timeout"
        } finally {
            socket.close()
        }

        return result
    }

}
