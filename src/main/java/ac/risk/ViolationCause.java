package ac.risk;

import ac.analysis.Authorization;

import java.util.ArrayList;

/**
 * Mutable holder for one cause's role ids and authorizations until ViolationJSON renders it.
 */
class ViolationCause {
    // ID
    public int role_id;
    public int composite_id;
    public boolean assigned= true;
    public ArrayList<Authorization> authorizations;
}
