// Stand-in for the platform's matrix.db.State: a small working replacement, not the platform's code.
package matrix.db;

import java.util.LinkedHashMap;
import java.util.Map;

import standin.Store;

/** A state of an object's policy: its branches (target states) with the signatures that lead to them. */
public class State {
    private final Store.Obj obj;
    private final Store.PolicyDef policy;
    private final Store.StateDef state;

    public State(Store.Obj obj, Store.PolicyDef policy, Store.StateDef state) {
        this.obj = obj;
        this.policy = policy;
        this.state = state;
    }

    /** One branch per target state: the next state of the policy, the states signatures lead to, the branch states. */
    public matrix.db.StateBranchList getBranches() throws matrix.util.MatrixException {
        Map<String, StateBranch> m = new LinkedHashMap<>();
        int i = policy.index(state.name);
        String next = i >= 0 && i < policy.states.size() - 1 ? policy.states.get(i + 1).name : null;
        for (Store.Signature g : state.signatures) {
            String to = g.toState != null && !g.toState.isEmpty() ? g.toState : next;
            if (to == null) continue;
            m.computeIfAbsent(to, StateBranch::new).add(new Signature(obj, state.name, g));
        }
        if (next != null) m.computeIfAbsent(next, StateBranch::new);
        for (String to : state.branches.keySet()) m.computeIfAbsent(to, StateBranch::new);
        StateBranchList l = new StateBranchList();
        for (StateBranch b : m.values()) l.add(b);
        return l;
    }

    public java.lang.String getName() throws matrix.util.MatrixException { return state.name; }

    public boolean isCurrent() throws matrix.util.MatrixException { return obj != null && state.name.equals(obj.current); }

    public boolean isPublished() throws matrix.util.MatrixException { return state.published; }

    @Override public String toString() { return state.name; }
}
