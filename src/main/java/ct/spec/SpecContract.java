/*
 * Holds one commitment pattern and a list of assumption patterns under a name, plus a draft flag
 * that starts false. SpecScope fills it through its setCommitment and setAssumption methods.
 */
package ct.spec;

import java.util.ArrayList;
import java.util.List;

public class SpecContract extends AbstractSpecDescribed {
    
    private SpecPattern commitment;
    private List<SpecPattern> assumptions;
    private boolean isDraft;

    public SpecContract(String name) {
        super(name);
        this.assumptions = new ArrayList<SpecPattern>();
    }

    public SpecPattern getCommitment() {
        return commitment;
    }
    
    public List<SpecPattern> getAssumptions() {
        return assumptions;
    }

    public void setCommitment(SpecPattern pattern) {
        this.commitment = pattern;
    }

    /**
     * Skips a pattern already in the list by equals, so adding the same assumption twice keeps one
     * entry.
     */
    protected void addAssumption(SpecPattern pattern) {
        if (!this.assumptions.contains(pattern))
            this.assumptions.add(pattern);
    }
    
    public boolean isDraft() {
    	return isDraft;
    }
    
    public void setDraft(boolean isDraft) {
    	this.isDraft = isDraft;
    }
}
