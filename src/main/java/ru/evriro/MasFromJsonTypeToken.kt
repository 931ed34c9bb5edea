/*
 * Gson type token for an array of string-to-string maps.
 */
package ru.evriro

import com.google.gson.reflect.TypeToken

internal class MasFromJsonTypeToken:TypeToken<Array<Map<String,String>>>()
