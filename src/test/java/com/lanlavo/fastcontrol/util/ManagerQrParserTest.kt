/*
 * Checks ManagerQrParser.parse: a bare host gets port 18701 and surrounding spaces are trimmed. An
 * http URL gives its host and port, with the path dropped.
 */
package com.lanlavo.fastcontrol.util

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class ManagerQrParserTest {
    @Test
    fun readsHostHostWithPortAndHttpUrls() {
        assertEquals(ManagerQrParser.Result("192.168.1.20", "18701"), ManagerQrParser.parse("192.168.1.20"))
        assertEquals(ManagerQrParser.Result("192.168.1.20", "9000"), ManagerQrParser.parse(" 192.168.1.20:9000 "))
        assertEquals(ManagerQrParser.Result("manager.local", "8080"), ManagerQrParser.parse("http://manager.local:8080/api"))
    }

    @Test
    fun textWithoutAnAddressGivesNoResult() {
        // Empty text, plain words, schemes other than http and a non-numeric port all give null.
        assertNull(ManagerQrParser.parse(""))
        assertNull(ManagerQrParser.parse("hello world"))
        assertNull(ManagerQrParser.parse("ftp://192.168.1.20"))
        assertNull(ManagerQrParser.parse("192.168.1.20:port"))
    }
}
