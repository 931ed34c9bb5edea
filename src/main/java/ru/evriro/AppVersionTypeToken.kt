/*
 * Gson type token for a map from string keys to string values.
 */
package ru.evriro

import com.google.gson.reflect.TypeToken

internal class AppVersionTypeToken:TypeToken<Map<String, String>>()
