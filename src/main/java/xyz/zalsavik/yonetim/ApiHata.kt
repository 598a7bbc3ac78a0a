/*
 * Exception for request failures, carrying the HTTP status as kod.
 */
package xyz.zalsavik.yonetim

class ApiHata(mesaj: String, val kod: Int = 0) : Exception(mesaj)
