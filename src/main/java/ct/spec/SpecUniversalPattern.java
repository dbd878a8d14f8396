/*
 * Models a specification pattern as an optional startup timing expression, an optional global
 * timing expression, an ordered list of phases and an overflow flag, on top of SpecPattern with a
 * fixed spec id. Each piece of expression text lives in a mutable SpecUPExpression, or in its
 * timing subclass that also carries a unit and an infinite flag. These are non-static inner
 * classes, so they need an enclosing pattern, which the create methods supply. Phases expose
 * whichever expressions are set through getAllExpressions. The two rename overrides walk those
 * lists and write the rewritten text back into the same expression objects.
 */
package ct.spec;

import ct.propertyparser.LexerService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * New pattern implementation.
 * @see SpecPattern
 *
 */
public class SpecUniversalPattern extends SpecPattern {

    /**
     * Passed to the SpecPattern constructor, so every instance of this class reports the same spec
     * id.
     */
    private static final String UP_SPEC_ID = "SPECID:UP:V1.0";

    private SpecUPTimingExpression startupExpression;
    private SpecUPTimingExpression globalExpression;

    /**
     * Stays null until the first addPhase call and keeps phases in insertion order; readers go
     * through getAllPhases, which tolerates the null.
     */
    private List<BasicPhase> allPhases;

    /**
     * Read back by isAcceptOverflow and defaults to false until set.
     */
    private boolean acceptOverflow;


    public enum ActivationMode {
        INIT, FIRST, CYCLIC
    }

    public enum StartupPhase {
        IMMEDIATE, AFTER_N_STEPS, AFTER_REACHING_R
    }

    public enum Interpretation {
        INVARIANT, PROGRESS, ORDERING
    }

    public enum PhaseType {
        DELAY, TRIGGER, ACTION
    }

    public SpecUniversalPattern(String specName) {
        super(specName, UP_SPEC_ID);
    }

    public void setStartupTimingExpression(SpecUPTimingExpression startupExpr) {
        this.startupExpression = startupExpr;
    }

    public void setGlobalTimingExpression(SpecUPTimingExpression globalExpr) {
        this.globalExpression = globalExpr;
    }

    public SpecUPTimingExpression getStartupTimingExpression() {
        return this.startupExpression;
    }

    public SpecUPTimingExpression getGlobalTimingExpression() {
        return this.globalExpression;
    }

    public List<BasicPhase> getAllPhases() {
        // Returns a detached copy, so adding or removing entries does not change the pattern's own
        // list, but the phase objects are shared. When no phase was ever added, the result is an
        // immutable empty list.
        return allPhases != null ? new ArrayList<>(allPhases) : Collections.emptyList();
    }

    @Override
    protected void replaceIdentifier(String oldName, String newName, LexerService lexerService) {
        // Each timing expression is optional, so it is rewritten only when set. The result
        // replaces the definition inside the existing object, so any phase or caller holding that
        // object sees the new text.
        if(startupExpression != null) {
            String newExpr = _replaceIdentifier(startupExpression.getDefinition(), oldName, newName, lexerService);
            startupExpression.setDefinition(newExpr);
        }
        if(globalExpression != null) {
            String newExpr = _replaceIdentifier(globalExpression.getDefinition(), oldName, newName, lexerService);
            globalExpression.setDefinition(newExpr);
        }
        // Iterates a copy of the phase list; only expression contents change, so the copy does not
        // hide any update. With no phases, nothing happens.
        for(BasicPhase phase : getAllPhases()) {
            for(SpecUPExpression expr : phase.getAllExpressions()) {
                String oldExpr = expr.getDefinition();
                // Phase expressions with no definition, such as the ones built by
                // createInfiniteTimingExpression, are left untouched.
                if(oldExpr != null) {
                    String newExpr = _replaceIdentifier(oldExpr, oldName, newName, lexerService);
                    expr.setDefinition(newExpr);
                }
            }
        }
    }

    @Override
    protected void replaceMacroName(String oldName, String newName, LexerService lexerService) {
        // Same walk and write-back as replaceIdentifier, but each definition goes through the
        // macro-name helper instead.
        if(startupExpression != null) {
            String newExpr = _replaceMacroName(startupExpression.getDefinition(), oldName, newName, lexerService);
            startupExpression.setDefinition(newExpr);
        }
        if(globalExpression != null) {
            String newExpr = _replaceMacroName(globalExpression.getDefinition(), oldName, newName, lexerService);
            globalExpression.setDefinition(newExpr);
        }
        for(BasicPhase phase : getAllPhases()) {
            for(SpecUPExpression expr : phase.getAllExpressions()) {
                String oldExpr = expr.getDefinition();
                // Null definitions are skipped here for the same reason as in replaceIdentifier.
                if(oldExpr != null) {
                    String newExpr = _replaceMacroName(oldExpr, oldName, newName, lexerService);
                    expr.setDefinition(newExpr);
                }
            }
        }

    }

    /**
     * An expression in UP specification.
     *
     */
    public class SpecUPExpression {
        /**
         * Package-private and mutable; the rename methods of the enclosing pattern overwrite it
         * through setDefinition.
         */
        String definition;
        public SpecUPExpression(String definition) {
            this.definition = definition;
        }

        /**
         * @return the definition text
         */
        public String getDefinition() {
            return definition;
        }

        /**
         * Sets a definition text.
         * @param definition the definition text to set
         */
        public void setDefinition(String definition) {
            this.definition = definition;
        }
    }

    /**
     * Adds a time unit and an infinite flag to the text. An infinite expression carries neither
     * text nor unit.
     */
    public class SpecUPTimingExpression extends SpecUPExpression {
        private TimeUnit timeUnit;
        private boolean isInfinite;

        public SpecUPTimingExpression(String definition, TimeUnit timeUnit, boolean isInfinite) {
            super(definition);
            this.timeUnit = timeUnit;
            this.isInfinite = isInfinite;
        }

        public boolean getInfinite() {
            return isInfinite;
        }

        public TimeUnit getTimeUnit() {
            return this.timeUnit;
        }
    }

    /**
     * Always builds a finite expression; the unit is stored as given.
     */
    public SpecUPTimingExpression createTimingExpression(String definition, TimeUnit timeUnit) {
        return new SpecUPTimingExpression(definition, timeUnit, false);
    }

    public SpecUPExpression createExpression(String definition) { return  new SpecUPExpression(definition); }

    /**
     * Definition and unit are both null and only the infinite flag is set, so callers must check
     * getInfinite before using the text or unit.
     */
    public SpecUPTimingExpression createInfiniteTimingExpression() {
        return new SpecUPTimingExpression(null, null, true);
    }

    /**
     * Base phase implementation. This phase implementation can be used to model a trigger or action phase.
     */
    public class BasicPhase {

        /**
         * Defaults to 0. Neither the constructor nor addPhase assigns it, so callers must number
         * phases through setPhaseId.
         */
        private int phaseId;
        private String description;
        /**
         * The single duration and the lower and upper bounds are stored independently. Nothing
         * here forces a choice between them, and getAllExpressions includes whichever are set.
         */
        private SpecUPTimingExpression duration;
        private SpecUPTimingExpression durationLower;
        private SpecUPTimingExpression durationUpper;
        private SpecUPExpression endEvent;
        private SpecUPExpression exitCondition;

        /**
         * Fixed at construction and has no setter.
         */
        private PhaseType phaseType;


        public BasicPhase(PhaseType phaseType) {
            this.phaseType = phaseType;
        }

        public void setDuration(SpecUPTimingExpression duration) {
            this.duration = duration;
        }

        public void setDurationLower(SpecUPTimingExpression durationLower) {
            this.durationLower = durationLower;
        }

        public void setDurationUpper(SpecUPTimingExpression durationUpper) {
            this.durationUpper = durationUpper;
        }

        public void setEndEvent(SpecUPExpression endEvent) {
            this.endEvent = endEvent;
        }

        public void setExitCondition(SpecUPExpression exitCondition) {
            this.exitCondition = exitCondition;
        }

        public void setDescription(String description) {
            this.description = description;
        }

        public SpecUPTimingExpression getDuration() {
            return duration;
        }

        public SpecUPTimingExpression getDurationLowerTimingExpression() {
            return durationLower;
        }

        public SpecUPTimingExpression getDurationUpperTimingExpression() {
            return durationUpper;
        }

        public SpecUPExpression getEndEvent() {
            return endEvent;
        }

        public SpecUPExpression getExitCondition() {
            return exitCondition;
        }

        public String getDescription() {
            return this.description;
        }

        public PhaseType getPhaseType() {
            return phaseType;
        }

        public void setPhaseId(int phaseId) {
            this.phaseId = phaseId;
        }

        public int getPhaseId() {
            return this.phaseId;
        }

        /**
         * @return all expressions in this phase, excluding attributes not set
         */
        public List<SpecUPExpression> getAllExpressions() {
            // Order is end event, exit condition, duration, lower bound, upper bound.
            // Arrays.asList accepts the null slots and the filter drops them, so a phase with
            // nothing set yields an empty list.
            return Arrays.asList(getEndEvent(),
                    getExitCondition(),
                    getDuration(),
                    getDurationLowerTimingExpression(),
                    getDurationUpperTimingExpression()).stream()
                    .filter(Objects::nonNull).collect(Collectors.toList());
        }
    }

    /**
     * Full phase implementation, which can be used to model every phase.
     * In addition to {@link BasicPhase}, it can contain a start trigger, condition and wait time.
     */
    public class FullPhase extends BasicPhase {

        /**
         * Start-side expressions that a full phase holds in addition to the inherited end-side
         * ones.
         */
        private SpecUPExpression startEvent;
        private SpecUPExpression condition;
        private SpecUPTimingExpression waitDurationLower;
        private SpecUPTimingExpression waitDurationUpper;
        private SpecUPTimingExpression waitDuration;
        /**
         * Read back by getInterpretationMode; null until set.
         */
        private Interpretation interpretationMode;


        public FullPhase(PhaseType phaseType) {
            super(phaseType);
        }

        public void setStartEventValue(SpecUPExpression startEventExpression) {
            this.startEvent = startEventExpression;
        }

        public void setCondition(SpecUPExpression condition) {
            this.condition = condition;
        }

        public void setWaitDuration(SpecUPTimingExpression waitDuration) {
            this.waitDuration = waitDuration;
        }

        public void setWaitDurationLower(SpecUPTimingExpression waitDurationLower) {
            this.waitDurationLower = waitDurationLower;
        }

        public void setWaitDurationUpper(SpecUPTimingExpression waitDurationUpper) {
            this.waitDurationUpper = waitDurationUpper;
        }

        public void setInterpretationMode(Interpretation interpretationMode) {
            this.interpretationMode = interpretationMode;
        }

        public SpecUPExpression getStartEventExpression() {
            return this.startEvent;
        }

        public SpecUPExpression getConditionExpression() {
            return this.condition;
        }

        public SpecUPTimingExpression getWaitDurationLowerTimingExpression() {
            return this.waitDurationLower;
        }

        public SpecUPTimingExpression getWaitDurationUpperTimingExpression() {
            return this.waitDurationUpper;
        }

        public SpecUPTimingExpression getWaitDurationTimingExpression() {
            return this.waitDuration;
        }

        public Interpretation getInterpretationMode() {
            return interpretationMode;
        }

        @Override
        public List<SpecUPExpression> getAllExpressions() {
            List<SpecUPExpression> allExpressions = new ArrayList<>();
            // The start-side expressions come first, in the order start event, condition, wait
            // duration, lower wait bound, upper wait bound, with unset ones dropped. The inherited
            // list is appended after them. For example, a phase with only a condition and an end
            // event set returns [condition, endEvent].
            List<SpecUPExpression> expressions = Arrays.asList(getStartEventExpression(),
                    getConditionExpression(),
                    getWaitDurationTimingExpression(),
                    getWaitDurationLowerTimingExpression(),
                    getWaitDurationUpperTimingExpression()).stream()
                    .filter(Objects::nonNull).collect(Collectors.toList());
            allExpressions.addAll(expressions);
            allExpressions.addAll(super.getAllExpressions());
            return allExpressions;
        }
    }

    /**
     * Creates the list on first use. The same phase may be added more than once, and nothing is
     * validated or numbered here.
     */
    public void addPhase(BasicPhase phase) {
        if(allPhases == null) {
            allPhases = new ArrayList<>();
        }
        allPhases.add(phase);
    }

    public void setAcceptOverflow(boolean acceptOverflow) {
        this.acceptOverflow = acceptOverflow;
    }

    public boolean isAcceptOverflow() {
        return this.acceptOverflow;
    }
}
