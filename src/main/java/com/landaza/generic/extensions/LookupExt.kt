/*
 * Points a dnsjava Lookup at the active network's DNS servers, queried over TCP through one
 * ExtendedResolver; if the network reports no DNS servers, the Lookup keeps its existing resolver.
 */
package com.landaza.generic.extensions

import android.content.Context
import android.net.ConnectivityManager
import org.xbill.DNS.ExtendedResolver
import org.xbill.DNS.Lookup
import org.xbill.DNS.SimpleResolver

fun Lookup.prepare(context: Context) {
    val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    val dnsServers = connectivityManager.getLinkProperties(connectivityManager.activeNetwork)?.dnsServers
    if (dnsServers.isNullOrEmpty()) {
        return
    }
    val resolver = ExtendedResolver(dnsServers.map { SimpleResolver(it) })
    resolver.setTCP(true)
    setResolver(resolver)
}
