/*
 * Immutable icon catalog snapshot whose defaults describe an empty catalog that is still loading.
 */
package com.dorritec.lander.ui

internal data class IconCatalogState(val builtIns: List<String> = emptyList(), val custom: List<String> = emptyList(), val loading: Boolean = true, val failed: Boolean = false)
