/*
 * Four microphone conditions the UI distinguishes, from needing permission to error.
 */
package com.telvovel.eztune.ui

enum class MicState { NEED_PERMISSION, DENIED_FOREVER, LISTENING, ERROR }
