/*
 * Internal action value that does nothing when invoked.
 */
package com.dorritec.lander.update

internal val ContinueLaunchAction = { }
