/*
 * Times a named operation and its nested sub-operations, then writes their durations to a logger.
 * Start begins the main timer and pushes the name on a stack of running operations. StartSub
 * pushes a sub-name, and StopSub or AccumulateSub pops it. Each sub-timer is labelled with the
 * stack path at its first start, such as "Load - Expand". Stop or StopLogLargerThan logs every
 * sub-timing and then the total, and clears the sub-timers and the stack.
 */
package com.lanvebex.lifecycle.utils;

import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

public class PCSLogger implements IPCSLogger
{
    /**
     * Stop keeps only the text of the last lap. Accumulate instead adds each lap to a running sum,
     * which GetResult formats: laps of 2 s and 3 s give "00:00:05".
     */
    class subOp {
        private String _result = "";
        private StopWatch _stopWatch = new StopWatch();
        private String _name;
        private long _elapsed = 0;
        private boolean _resultFormatted = false;

        public subOp(String name) {
            _name = name;
            Start();
        }

        public void Start() {
            _stopWatch.Start();
        }

        public void Stop() {
            _stopWatch.Stop();
            _result = _stopWatch.Format();
            _resultFormatted = true;
        }

        public String GetResult() {
            if (!_resultFormatted) {
                _result = _stopWatch.Format(_elapsed);
                _resultFormatted = true;
            }

            return _result;
        }

        public String GetName() {
            return _name;
        }

        public void Accumulate() {
            _stopWatch.Stop();
            _elapsed += _stopWatch.elapsed;
            _resultFormatted = false;
        }
    }

    ILogger _logger = null;
    StopWatch _stopWatch = new StopWatch();
    String _operationName;
    Map<String, subOp> subOps = new HashMap<String, subOp>();
    Stack<String> runningOps = new Stack<String>();

    public PCSLogger() {
        _logger = new Logger("ENOLCM_PCS");
    }

    public PCSLogger(String name)
    {
        this();
        Start(name);
    }

    /**
     * Unlike the name constructor, this one does not start the main timer.
     */
    public PCSLogger(ILogger logger)
    {
        _logger = logger;
    }

    @Override
    public void Start(String name)
    {
        _operationName = name;
        runningOps.push(name);
        _stopWatch.Start();
    }

    @Override
    public void StartSub(String name)
    {
        runningOps.push(name);

        String path = "";
        for (String op : runningOps) {
            if (!path.isEmpty())
                path += " - ";
            path += op;
        }

        // A repeated name reuses its existing timer and its first path, and restarts the timer.
        if (!subOps.containsKey(name))
            subOps.put(name, new subOp(path));
        else
            subOps.get(name).Start();
    }

    @Override
    public void StopSub(String name)
    {
        // An unknown name leaves the stack unpopped.
        if (subOps.containsKey(name))
        {
            subOps.get(name).Stop();
            runningOps.pop();
        }
    }

    @Override
    public void Stop()
    {
        Stop(0);
    }

    @Override
    public void AccumulateSub(String name)
    {
        if (subOps.containsKey(name))
        {
            subOps.get(name).Accumulate();
            runningOps.pop();
        }
    }

    @Override
    public void StopLogLargerThan(int second) {
        Stop(second * 1000);
    }

    private void Stop(int millisecond)
    {
        _stopWatch.Stop();

        // Zero logs unconditionally. Otherwise only runs strictly longer than the limit are
        // logged, so StopLogLargerThan(2) skips a run of exactly 2000 ms.
        if ((millisecond == 0) || (_stopWatch.elapsed > millisecond)) {
            subOps.forEach((String name, subOp op) -> { _logger.Log("%s : %s", op.GetName(), op.GetResult()); });
            _logger.Log("%s : %s", _operationName, _stopWatch.Format());
        }

        subOps = new HashMap<String, subOp>();
        runningOps = new Stack<String>();
    }
}
