// Stand-in for Instabug APM's execution trace: end() logs the elapsed time.
package com.instabug.apm.model

import android.util.Log

class ExecutionTrace(private val name: String, private val start: Long) {
    fun end() {
        Log.i("APM", "$name took ${(System.nanoTime() - start) / 1_000_000} ms")
    }
}
