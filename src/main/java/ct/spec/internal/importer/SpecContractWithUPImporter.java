/*
 * Builds a SpecUniversalPattern from an assumption or contract XML node. makePattern first reads
 * the informal Info entries (name, description, requirement reference), then the
 * FormalSpecification or FormalAssumption child: overflow acceptance, startup phase, activation
 * mode and global scope are set first, and every remaining child is treated as a candidate phase.
 * Candidates are dispatched by element name to Delay handling (BasicPhase) or Trigger/Action
 * handling (FullPhase), and each finished phase is appended to the pattern in document order. All
 * expressions and timing expressions are created through the pattern itself, so every helper
 * receives the same specUP that will own the result.
 */
package ct.spec.internal.importer;

import ct.spec.InterpretationMode;
import ct.spec.SpecPattern;
import ct.spec.SpecReference;
import ct.spec.SpecRequirement;
import ct.spec.SpecScope;
import ct.spec.SpecUniversalPattern;
import ct.spec.SpecUniversalPattern.BasicPhase;
import ct.spec.SpecUniversalPattern.FullPhase;
import ct.spec.SpecUniversalPattern.Interpretation;
import ct.spec.SpecUniversalPattern.PhaseType;
import ct.spec.SpecUniversalPattern.SpecUPExpression;
import ct.spec.SpecUniversalPattern.SpecUPTimingExpression;
import ct.spec.SpecUniversalPattern.StartupPhase;
import ct.spec.TimeUnit;
import ct.xml.XmlNode;

import java.util.ArrayList;
import java.util.List;

/**
 * Extends the functionality of the original importer to enable importing of Universal Patterns
 * from the Spec file.
 */
public class SpecContractWithUPImporter extends SpecContractImporter {
    public SpecContractWithUPImporter(SpecPatternImporter patternImporter) {
        super(patternImporter);
    }

    /**
     * Linear search over the scope's requirements, returning the first one whose UUID equals
     * reqUuid. It returns null when none matches, including for a null reqUuid, and makePattern
     * treats null as "no reference".
     */
    SpecRequirement getRequirementForUuid(SpecScope scope, String reqUuid) {
        for (SpecRequirement requirement : scope.getRequirements()) {
            if (requirement.getUuid().equals(reqUuid)) {
                return requirement;
            }
        }
        return null;
    }

    /**
     * Override the implementation to instantiate {@link SpecUniversalPattern}s.
     */
    @Override
    protected SpecPattern makePattern(XmlNode assumptionOrContractNode, SpecScope scope,
            boolean commitment) {
        // Only Info elements inside the InfoGroup named informal are read; other groups are
        // ignored.
        List<XmlNode> infos = assumptionOrContractNode.getNodes("InfoGroup[@name='informal']/Info");
        String specificationName = null;
        // The description defaults to an empty string rather than null, so setDescription always
        // receives a string even when no description Info exists.
        String patternDescription = "";
        SpecRequirement requirement = null;
        String length = null;
        String offset = null;

        for (XmlNode info : infos) {
            String infoName = info.getAttribute("name");
            // Info elements without a name attribute, or with an unknown name, are skipped. If a
            // name repeats, the loop keeps the last value.
            if (infoName == null) {
                continue;
            }
            if (infoName.equals("name")) {
                specificationName = info.getContent();
            } else if (infoName.equals("description")) {
                patternDescription = info.getContent();
            } else if (infoName.equals("reference")) {
                // A UUID that matches no requirement in the scope yields null, so no reference is
                // attached to the pattern.
                requirement = getRequirementForUuid(scope, info.getContent());
            } else if (infoName.equals("reference_length")) {
                length = info.getContent();
            } else if (infoName.equals("reference_offset")) {
                offset = info.getContent();
            }
        }

        SpecUniversalPattern specUP = new SpecUniversalPattern(specificationName);
        specUP.setDescription(patternDescription);
        // Length and offset are checked only when the reference resolved. A resolved reference
        // whose reference_length or reference_offset is missing or not an int aborts the import.
        // For example, "12" and "3" pass, while "12a" or an absent value throws.
        if (requirement != null) {
            verifyReferenceValues(length, offset);
            SpecReference ref = new SpecReference(requirement, length, offset);
            specUP.addReference(ref);

        }

        XmlNode formalChildNode;
        // commitment selects which formal part is read: FormalSpecification for a commitment,
        // FormalAssumption otherwise.
        if (commitment) {
            formalChildNode = assumptionOrContractNode.getFirstNode("FormalSpecification");
        } else {
            formalChildNode = assumptionOrContractNode.getFirstNode("FormalAssumption");
        }

        // Without a formal part, the pattern carries only its name, description and optional
        // reference.
        if (formalChildNode == null) {
            return specUP;
        }

        // Overflow is accepted by default. Only a value that reads "false" after trimming and
        // lower-casing, such as " FALSE ", turns it off; any other value, for example "no", leaves
        // it on.
        String acceptOverflow = formalChildNode.getAttribute("accept_overflow");
        specUP.setAcceptOverflow(true);
        if (acceptOverflow != null && "false".equals(acceptOverflow.trim().toLowerCase())) {
            specUP.setAcceptOverflow(false);
        }

        XmlNode startupNode = formalChildNode.getFirstNode("Startup");
        XmlNode activationModeNode = formalChildNode.getFirstNode("ActivationMode");
        XmlNode globalScopeNode = formalChildNode.getFirstNode("GlobalScope");
        // Collects the non-phase children so they can be removed from the child list. Only the
        // first Startup, ActivationMode and GlobalScope are collected, so later duplicates stay in
        // the list; setPhases then ignores them because their names are not Delay, Action or
        // Trigger.
        List<XmlNode> otherNodes = new ArrayList<XmlNode>();
        if (startupNode != null) {
            otherNodes.add(startupNode);
        }
        if (activationModeNode != null) {
            otherNodes.add(activationModeNode);
        }
        if (globalScopeNode != null) {
            otherNodes.add(globalScopeNode);
        }
        otherNodes.addAll(formalChildNode.getNodes("FormalAssumptions"));

        setStartupExpression(startupNode, specUP);
        setActivationMode(activationModeNode, specUP);
        setGlobalScopeExpression(globalScopeNode, specUP);

        // Whatever remains after removing the collected nodes is handled as phases, in child
        // order. That order decides the order in which addPhase appends the phases.
        List<XmlNode> phasesNodes = formalChildNode.getChildNodes();
        phasesNodes.removeAll(otherNodes);
        setPhases(phasesNodes, specUP);

        return specUP;
    }

    /**
     * Verifies whether the values for the reference have the correct type (int). If not, throws an
     * exception.
     */
    protected void verifyReferenceValues(String length, String offset) {
        // The parsed ints are discarded; the calls only validate the strings and turn a
        // NumberFormatException into an IllegalArgumentException.
        try {
            Integer.parseInt(length);
            Integer.parseInt(offset);
        } catch (NumberFormatException exception) {
            throw new IllegalArgumentException("Invalid definition of reference length or offset.");
        }
    }

    /**
     * Only the first child of GlobalScope is converted. If that yields null,
     * getTimingExpressionFromXMLNode makes the global timing infinite.
     */
    private void setGlobalScopeExpression(XmlNode globalScopeNode, SpecUniversalPattern specUP) {
        if (globalScopeNode == null) {
            return;
        }

        XmlNode expressionNode = globalScopeNode.getFirstChildNode();
        specUP.setGlobalTimingExpression(getTimingExpressionFromXMLNode(expressionNode, specUP));
    }

    /**
     * The type attribute is matched case-insensitively against INIT, FIRST and CYCLIC. A missing
     * or different value leaves the activation mode unchanged.
     */
    private void setActivationMode(XmlNode activationModeNode, SpecUniversalPattern specUP) {
        if (activationModeNode == null) {
            return;
        }
        String activationModeAttribute = activationModeNode.getAttribute("type");
        if (activationModeAttribute != null) {
            if (activationModeAttribute.equalsIgnoreCase("INIT")) {
                specUP.setSupActivationMode(SpecUniversalPattern.ActivationMode.INIT);
            } else if (activationModeAttribute.equalsIgnoreCase("FIRST")) {
                specUP.setSupActivationMode(SpecUniversalPattern.ActivationMode.FIRST);
            } else if (activationModeAttribute.equalsIgnoreCase("CYCLIC")) {
                specUP.setSupActivationMode(SpecUniversalPattern.ActivationMode.CYCLIC);
            }
        }
    }

    private void setStartupExpression(XmlNode startupNode, SpecUniversalPattern specUP) {
        if (startupNode == null) {
            return;
        }

        // IMMEDIATE is set before the type is inspected, so a Startup with no type, type
        // "immediate" or an unrecognised type ends up immediate.
        specUP.setSupStartupPhase(StartupPhase.IMMEDIATE);
        String startupTypeXML = startupNode.getAttribute("type");
        if (startupTypeXML == null || startupTypeXML.equalsIgnoreCase("immediate")) {
            return;
        }
        // The timing expression comes from the first child of Startup. It is stored only for
        // after_N_steps or after_reaching_R, matched case-insensitively.
        XmlNode expressionNode = startupNode.getFirstChildNode();
        SpecUPTimingExpression timingExpression =
                getTimingExpressionFromXMLNode(expressionNode, specUP);
        if (startupTypeXML.equalsIgnoreCase("after_N_steps")) {
            specUP.setSupStartupPhase(StartupPhase.AFTER_N_STEPS);
            specUP.setStartupTimingExpression(timingExpression);
        } else if (startupTypeXML.equalsIgnoreCase("after_reaching_R")) {
            specUP.setSupStartupPhase(StartupPhase.AFTER_REACHING_R);
            specUP.setStartupTimingExpression(timingExpression);
        }
    }

    /**
     * Element names are compared case-insensitively; children with any other name are skipped.
     */
    private void setPhases(List<XmlNode> phasesNodes, SpecUniversalPattern specUP) {
        for (XmlNode xmlPhase : phasesNodes) {
            if (xmlPhase.getName().equalsIgnoreCase("Delay")) {
                setDelayPhase(xmlPhase, specUP);
            } else if (xmlPhase.getName().equalsIgnoreCase("Action")
                    || xmlPhase.getName().equalsIgnoreCase("Trigger")) {
                setTriggerOrActionPhase(xmlPhase, specUP);
            }

        }
    }

    /**
     * The delay phase is appended even when it has no description, duration, end event or exit
     * condition. Each part is set only when its element exists and, for the expression parts, has
     * child nodes.
     */
    private void setDelayPhase(XmlNode xmlDelayPhase, SpecUniversalPattern specUP) {
        BasicPhase delayPhaseUP = specUP.new BasicPhase(PhaseType.DELAY);

        XmlNode descriptionNode = xmlDelayPhase.getFirstNode("Description");
        if (descriptionNode != null && !descriptionNode.getContent().isEmpty()) {
            String description = descriptionNode.getContent();
            delayPhaseUP.setDescription(description);
        }

        XmlNode durationNode = xmlDelayPhase.getFirstNode("Duration");
        if (durationNode != null && !durationNode.getChildNodes().isEmpty()) {
            setDurationOnDelayPhase(durationNode, specUP, delayPhaseUP);
        }

        XmlNode endEventNode = xmlDelayPhase.getFirstNode("EndEvent");
        if (endEventNode != null && !endEventNode.getChildNodes().isEmpty()) {
            setEndEventOnAPhase(endEventNode, specUP, delayPhaseUP);
        }

        XmlNode exitConditionNode = xmlDelayPhase.getFirstNode("ExitCondition");
        if (exitConditionNode != null && !exitConditionNode.getChildNodes().isEmpty()) {
            setExitConditionOnAPhase(exitConditionNode, specUP, delayPhaseUP);
        }
        specUP.addPhase(delayPhaseUP);
    }

    /**
     * The null check matters for the trigger/action path, which passes the getFirstNode result
     * without checking it. The delay path checks beforehand.
     */
    private void setExitConditionOnAPhase(XmlNode exitConditionXMLNode, SpecUniversalPattern specUp,
            BasicPhase phase) {
        if (exitConditionXMLNode != null) {
            XmlNode conditionExpressionNode = exitConditionXMLNode.getFirstChildNode();
            SpecUPExpression conditionExpression =
                    getExpressionFromXMLNode(conditionExpressionNode, specUp);
            phase.setExitCondition(conditionExpression);
        }
    }

    private void setEndEventOnAPhase(XmlNode endEventXMLNode, SpecUniversalPattern specUp,
            BasicPhase phase) {
        if (endEventXMLNode != null) {
            XmlNode endEventExpressionNode = endEventXMLNode.getFirstChildNode();
            SpecUPExpression endEventExpression =
                    getExpressionFromXMLNode(endEventExpressionNode, specUp);
            phase.setEndEvent(endEventExpression);
        }
    }

    /**
     * Reads only the first child of Duration. This differs from FullPhase durations, where each
     * child is read with its interval attribute.
     */
    private void setDurationOnDelayPhase(XmlNode durationXMLNode, SpecUniversalPattern specUp,
            BasicPhase phase) {
        if (durationXMLNode != null) {
            XmlNode durationExpression = durationXMLNode.getFirstChildNode();
            SpecUPTimingExpression durationTimingExpression =
                    getTimingExpressionFromXMLNode(durationExpression, specUp);
            phase.setDuration(durationTimingExpression);
        }

    }

    /**
     * Any exception raised while building the phase, for example from an unknown time unit,
     * surfaces as one IllegalStateException with a fixed message. The phase is added only after
     * all its parts were set.
     */
    private void setTriggerOrActionPhase(XmlNode xmlPhase, SpecUniversalPattern specUP) {
        try {
            FullPhase specUpFullPhase;
            if (xmlPhase.getName().equalsIgnoreCase("Action")) {
                specUpFullPhase = specUP.new FullPhase(PhaseType.ACTION);
            } else if (xmlPhase.getName().equalsIgnoreCase("Trigger")) {
                specUpFullPhase = specUP.new FullPhase(PhaseType.TRIGGER);
            } else {
                // Not reached from setPhases, which dispatches only Action and Trigger elements
                // here.
                throw new IllegalStateException("Wrong definition of phases.");
            }

            XmlNode descriptionNode = xmlPhase.getFirstNode("Description");
            if (descriptionNode != null && !descriptionNode.getContent().isEmpty()) {
                String description = descriptionNode.getContent();
                specUpFullPhase.setDescription(description);
            }

            // Unlike the delay phase, sub-elements are passed on even when absent or empty. Each
            // helper skips a null node, and an existing element whose first child is null gets an
            // expression built from an empty definition.
            XmlNode eventXMLNode = xmlPhase.getFirstNode("ExitCondition");
            setExitConditionOnAPhase(eventXMLNode, specUP, specUpFullPhase);

            XmlNode startEventXMLNode = xmlPhase.getFirstNode("StartEvent");
            setStartEventOnFullPhase(specUpFullPhase, startEventXMLNode, specUP);

            XmlNode endEventXMLNode = xmlPhase.getFirstNode("EndEvent");
            setEndEventOnAPhase(endEventXMLNode, specUP, specUpFullPhase);

            XmlNode conditionXMLNode = xmlPhase.getFirstNode("Condition");
            setConditionOnFullPhase(specUpFullPhase, conditionXMLNode, specUP);

            XmlNode durationXMLNode = xmlPhase.getFirstNode("Duration");
            setDurationOnFullPhase(specUpFullPhase, durationXMLNode, specUP);

            XmlNode waitDurationXmlNode = xmlPhase.getFirstNode("WaitDuration");
            setWaitDurationOnFullPhase(specUpFullPhase, waitDurationXmlNode, specUP);

            XmlNode interpretationModeXMLNode = xmlPhase.getFirstNode("InterpretationMode");
            setInterpretationMode(interpretationModeXMLNode, specUP, specUpFullPhase);
            specUP.addPhase(specUpFullPhase);
        } catch (Exception e) {
            throw new IllegalStateException("Invalid definion of trigger/action phase on SPEC file.");
        }
    }

    /**
     * Each child node itself, not its first child, is converted, so its own unit and isInfinite
     * attributes apply. A later child with the same interval value overrides an earlier one.
     */
    private void setDurationOnFullPhase(FullPhase specUpFullPhase, XmlNode durationXMLNode,
            SpecUniversalPattern specUP) {
        if (durationXMLNode != null) {
            List<XmlNode> expressionNodes = durationXMLNode.getChildNodes();
            SpecUPTimingExpression timingExpression;
            for (XmlNode xmlNode : expressionNodes) {
                // Each child is matched against lower, upper and both independently. An interval
                // value outside these three, or none, is ignored.
                if ("lower".equalsIgnoreCase(xmlNode.getAttribute("interval"))) {
                    timingExpression = getTimingExpressionFromXMLNode(xmlNode, specUP);
                    specUpFullPhase.setDurationLower(timingExpression);
                }
                if ("upper".equalsIgnoreCase(xmlNode.getAttribute("interval"))) {
                    specUpFullPhase.setDurationUpper(getTimingExpressionFromXMLNode(xmlNode, specUP));
                }

                if ("both".equalsIgnoreCase(xmlNode.getAttribute("interval"))) {
                    timingExpression = getTimingExpressionFromXMLNode(xmlNode, specUP);
                    specUpFullPhase.setDuration(timingExpression);
                }
            }
        }
    }

    /**
     * Same interval handling as the duration. For example, one child with interval="lower" and
     * another with interval="upper" set both wait bounds, while interval="both" sets the whole
     * wait duration.
     */
    private void setWaitDurationOnFullPhase(FullPhase specUpFullPhase, XmlNode waitDurationXMLNode,
            SpecUniversalPattern specUP) {
        if (waitDurationXMLNode != null) {
            List<XmlNode> expressionNodes = waitDurationXMLNode.getChildNodes();
            for (XmlNode xmlNode : expressionNodes) {
                if ("lower".equalsIgnoreCase(xmlNode.getAttribute("interval"))) {
                    specUpFullPhase.setWaitDurationLower(getTimingExpressionFromXMLNode(xmlNode,
                            specUP));
                }
                if ("upper".equalsIgnoreCase(xmlNode.getAttribute("interval"))) {
                    specUpFullPhase.setWaitDurationUpper(getTimingExpressionFromXMLNode(xmlNode,
                            specUP));
                }

                if ("both".equalsIgnoreCase(xmlNode.getAttribute("interval"))) {
                    specUpFullPhase.setWaitDuration(getTimingExpressionFromXMLNode(xmlNode, specUP));
                }
            }
        }
    }

    /**
     * Only the first child of Condition is converted. If it is null, the condition is built from
     * an empty definition.
     */
    private void setConditionOnFullPhase(FullPhase specUpFullPhase, XmlNode conditionXMLNode,
            SpecUniversalPattern specUP) {
        if (conditionXMLNode != null) {
            SpecUPExpression conditionExpression =
                    getExpressionFromXMLNode(conditionXMLNode.getFirstChildNode(), specUP);
            specUpFullPhase.setCondition(conditionExpression);
        }
    }

    private void setStartEventOnFullPhase(FullPhase specUpFullPhase, XmlNode startEventXMLNode,
            SpecUniversalPattern specUP) {
        if (startEventXMLNode != null) {
            SpecUPExpression startEventExpression =
                    getExpressionFromXMLNode(startEventXMLNode.getFirstChildNode(), specUP);
            specUpFullPhase.setStartEventValue(startEventExpression);
        }
    }

    /**
     * Only a type equal, ignoring case, to the string form of InterpretationMode.ORDERING selects
     * ORDERING. A missing or any other type selects PROGRESS, and an absent element leaves the
     * phase untouched.
     */
    private void setInterpretationMode(XmlNode interpretationModeXMLNode,
            SpecUniversalPattern specUP, FullPhase specUpFullPhase) {
        if (interpretationModeXMLNode != null) {
            String interpretationMode = interpretationModeXMLNode.getAttribute("type");
            if (interpretationMode != null
                    && interpretationMode
                            .equalsIgnoreCase(InterpretationMode.ORDERING.toString())) {
                specUpFullPhase.setInterpretationMode(Interpretation.ORDERING);
            } else {
                specUpFullPhase.setInterpretationMode(Interpretation.PROGRESS);
            }
        }
    }

    /**
     * Translates an XML text representation of an expression into an {@link SpecUPExpression}.
     */
    private SpecUPExpression getExpressionFromXMLNode(XmlNode xmlNode, SpecUniversalPattern specUP) {
        SpecUPExpression expression = null;
        // A null node or null content falls back to an empty definition, so callers always receive
        // an expression object.
        if (xmlNode != null && xmlNode.getContent() != null) {
            expression = specUP.createExpression(xmlNode.getContent());
        } else {
            expression = specUP.createExpression("");
        }
        return expression;

    }

    /**
     * Translates an XML text representation of a time expression into an
     * {@link SpecUPTimingExpression}.
     */
    private SpecUPTimingExpression getTimingExpressionFromXMLNode(XmlNode xmlNode,
            SpecUniversalPattern specUP) {
        SpecUPTimingExpression timingExpression = null;
        // A missing node means an unbounded time, so an infinite timing expression is returned.
        if (xmlNode == null) {
            return specUP.createInfiniteTimingExpression();
        }
        // Boolean.parseBoolean is true only for "true", ignoring case. A missing or any other
        // isInfinite value counts as finite.
        boolean isInfiniteAttribute = Boolean.parseBoolean(xmlNode.getAttribute("isInfinite"));
        String unitAttribute = xmlNode.getAttribute("unit");

        // When isInfinite is true, the unit and content are not read at all.
        if (isInfiniteAttribute) {
            timingExpression = specUP.createInfiniteTimingExpression();
        } else {
            // A finite timing node must carry a unit attribute, because the unit is dereferenced
            // here. "us" is rewritten to the micro-sign spelling before the TimeUnit lookup; every
            // other unit string is passed unchanged.
            TimeUnit timeUnit =
                    TimeUnit.toEnumerator(unitAttribute.equals("us") ? "\u00b5s" : unitAttribute);
            String definition = xmlNode.getContent() != null ? xmlNode.getContent() : "";
            timingExpression = specUP.createTimingExpression(definition, timeUnit);
        }
        return timingExpression;

    }

}
