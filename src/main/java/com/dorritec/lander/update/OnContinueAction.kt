/*
 * Internal no-op lambda, doing nothing when called.
 */
package com.dorritec.lander.update

internal val OnContinueAction = { }
