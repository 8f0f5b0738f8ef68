// Stand-in for the IDE platform's childScope, not the real function.
package com.intellij.platform.util.coroutines

import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob

/** A supervisor child of this scope's job. */
fun CoroutineScope.childScope(name: String, context: CoroutineContext = EmptyCoroutineContext): CoroutineScope =
  CoroutineScope(coroutineContext + context + CoroutineName(name) + SupervisorJob(coroutineContext[Job]))
