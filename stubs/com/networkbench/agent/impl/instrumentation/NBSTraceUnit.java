/* Stand-in for the Tingyun (NetworkBench) APM agent, which is not served: every call is a pass-through to the call it wraps, and the trace hooks do nothing. */
package com.networkbench.agent.impl.instrumentation;

public class NBSTraceUnit {
}
