// Stand-in for Instabug APM (not served by Maven Central): traces only time themselves.
package com.instabug.apm

import com.instabug.apm.model.ExecutionTrace

object APM {
    @JvmStatic
    fun startExecutionTrace(name: String): ExecutionTrace? = ExecutionTrace(name, System.nanoTime())
}
