package org.valrotor.server

import java.net.InetAddress
import java.net.NetworkInterface
import java.net.UnknownHostException
import java.util.Collections

/**
 * Utility class providing helper functions to resolve IP addresses and hostnames.
 */
class IpTools {

    companion object {

        /**
         * Returns a list of the own IP addresses.
         * @param removeV6 If set to true, only addresses containing a '.' (IPv4 addresses) are
         *                 returned and IPv6 addresses are removed from the result.
         * @return A list of strings each representing one own IP address.
         */
        @JvmStatic
        fun getOwnAddresses(removeV6: Boolean = true): List<String> {
            // Collect the addresses of all network interfaces.
            val addresses = mutableListOf<String>()
            for (intf in Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (addr in Collections.list(intf.inetAddresses)) {
                    // Remove IPv6 addresses if instructed.
                    val a = addr.hostAddress
                    // With removeV6 set, only texts containing a '.' are kept, so IPv6 forms such
                    // as "fe80::…%eth0" are dropped.
                    if (removeV6 && !a.contains('.')) {
                        continue
                    }
                    // Remove localhost addresses.
                    if (a.contains("127.0.0") || a.contains("::1")) {
                        continue
                    }
                    addresses.add(a)
                }
            }
            // Order follows interface enumeration; the list is empty when every address was
            // filtered out.
            return addresses
        }

        /**
         * Returns our own hostname.
         * @return The hostname of this server.
         */
        @JvmStatic
        fun getOwnHostname(): String {
            // Throws UnknownHostException when the local hostname cannot be resolved.
            return InetAddress.getLocalHost().hostName
        }

        /**
         * Returns the hostname for a given IP address.
         * @param address The IP address to resolve into a hostname.
         * @return The hostname of the IP address.
         */
        @Throws(UnknownHostException::class)
        @JvmStatic
        fun getHostnameForAddress(address: String): String {
            // Does a reverse lookup; if it fails, the textual IP is returned instead.
            return InetAddress.getByName(address).canonicalHostName
        }
    }
}
