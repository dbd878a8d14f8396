/*
 * Writes the formal parameters of universal patterns as XML children of a formal specification or
 * assumption, and adds reference Info entries to the base informal data. writeParameters drives
 * the output: startup, activation mode and global scope first, then one Delay, Trigger or Action
 * node per phase, each filled by the duration, expression and string helpers. Each timing
 * expression is written as an Expression node that carries isInfinite, plus a unit and the
 * definition when finite. A unit short name of "µs" is written as "us". The requirement exporter
 * given at construction runs after the base contracts are written.
 */
package ct.spec.internal.exporter;

import ct.spec.SpecPattern;
import ct.spec.SpecReference;
import ct.spec.SpecScope;
import ct.spec.SpecUniversalPattern;
import ct.spec.SpecUniversalPattern.ActivationMode;
import ct.spec.SpecUniversalPattern.BasicPhase;
import ct.spec.SpecUniversalPattern.FullPhase;
import ct.spec.SpecUniversalPattern.Interpretation;
import ct.spec.SpecUniversalPattern.PhaseType;
import ct.spec.SpecUniversalPattern.SpecUPExpression;
import ct.spec.SpecUniversalPattern.SpecUPTimingExpression;
import ct.spec.SpecUniversalPattern.StartupPhase;
import ct.xml.XmlNode;

import java.util.List;

public class SpecContractWithUPExporter extends SpecContractExporter
{

    /**
     * Run by createContracts once the base class has written the contracts.
     */
    private SpecRequirementExporter requirementExporter;

    public SpecContractWithUPExporter(SpecScope scope, String componentId, XmlNode rootNode, SpecRequirementExporter requirementExporter)
    {
        super(scope, componentId, rootNode);
        this.requirementExporter = requirementExporter;
    }

    /**
     * Every pattern reaching this method must be a SpecUniversalPattern; any other type makes the
     * cast throw ClassCastException. The call order fixes the element order: Startup,
     * ActivationMode and GlobalScope, then the phases in getAllPhases order.
     */
    @Override
    void writeParameters(SpecPattern pattern, XmlNode formalSpecificationOrAssumption)
    {
    	SpecUniversalPattern specUniversalPattern = (SpecUniversalPattern) pattern;

        writeUpStartupPhase(formalSpecificationOrAssumption, specUniversalPattern);
        writeUpActivationMode(formalSpecificationOrAssumption, specUniversalPattern);
        writeGlobalScope(formalSpecificationOrAssumption, specUniversalPattern);

        List<BasicPhase> phases = specUniversalPattern.getAllPhases();
        for(BasicPhase phase : phases)
        {
        	writeUpPhaseParameters(formalSpecificationOrAssumption, phase);
        }
    }

	/**
	 * Without an activation mode, no node is written. Otherwise the enum name is written in lower
	 * case as the type attribute.
	 */
	private void writeUpActivationMode(XmlNode formalSpecificationOrAssumption, SpecUniversalPattern specUniversalPattern)
	{
		ActivationMode activationMode = specUniversalPattern.getActivationMode();
		if (activationMode != null) {
			XmlNode activationModeNode = formalSpecificationOrAssumption.addChildNode("ActivationMode");
			String valueString = activationMode.toString().toLowerCase();
			activationModeNode.setAttribute("type", valueString);
		}
	}

    /**
     * The startup type is written in lower case. Every type except IMMEDIATE also reads the
     * startup timing expression and its time unit, so those must be set for such patterns. A short
     * name of "µs" becomes "us", and any other unit, say "ms", is kept as is.
     */
    private void writeUpStartupPhase(XmlNode formalSpecificationOrAssumption, SpecUniversalPattern specUniversalPattern)
    {
    	StartupPhase supStartupPhase = specUniversalPattern.getStartupPhase();
    	if (supStartupPhase != null)
    	{
    		XmlNode upStartupPhaseNode = formalSpecificationOrAssumption.addChildNode("Startup");
    		upStartupPhaseNode.setAttribute("type", supStartupPhase.toString().toLowerCase());

    		if (!supStartupPhase.equals(StartupPhase.IMMEDIATE)){
    			String startupInput = specUniversalPattern.getStartupTimingExpression().getDefinition();
    			String startupTimeUnit = specUniversalPattern.getStartupTimingExpression().getTimeUnit().getShortName().equals("µs") ? "us" : specUniversalPattern.getStartupTimingExpression().getTimeUnit().getShortName();

    			XmlNode expressionNode = upStartupPhaseNode.addChildNode("Expression");

    			expressionNode.setAttribute("unit", startupTimeUnit);
    			expressionNode.setContent(startupInput);
    		}

    	}
    }

    /**
     * isInfinite is always written. Unit and definition are added only for a finite scope, so an
     * infinite global scope becomes an Expression with isInfinite="true" and no content.
     */
    private void writeGlobalScope(XmlNode formalSpecificationOrAssumption, SpecUniversalPattern specUniversalPattern)
    {
    	SpecUPTimingExpression globalScopeExpression = specUniversalPattern.getGlobalTimingExpression();
    	if (globalScopeExpression != null)
    	{
    		XmlNode globalScopeNode = formalSpecificationOrAssumption.addChildNode("GlobalScope");
    		XmlNode expressionNode = globalScopeNode.addChildNode("Expression");
    		boolean isInfinite = globalScopeExpression.getInfinite();
    		expressionNode.setAttribute("isInfinite", String.valueOf(isInfinite));
    		if (!isInfinite)
    		{
	    		expressionNode.setAttribute("unit", globalScopeExpression.getTimeUnit().getShortName().equals("µs") ? "us" : globalScopeExpression.getTimeUnit().getShortName());
	    		expressionNode.setContent(globalScopeExpression.getDefinition());
    		}
    	}
    }

	/**
	 * Any phase type other than DELAY or TRIGGER is written as an Action node.
	 */
	private void writeUpPhaseParameters(XmlNode formalSpecificationOrAssumption, BasicPhase phase)
	{
		PhaseType upPhaseType = phase.getPhaseType();
		String phaseType;
		if (upPhaseType.equals(PhaseType.DELAY)) {
			phaseType = "Delay";
		} else if (upPhaseType.equals(PhaseType.TRIGGER)) {
			phaseType = "Trigger";
		} else {
			phaseType = "Action";
		}
		XmlNode phaseNode = formalSpecificationOrAssumption.addChildNode(phaseType);
		phaseNode.setAttribute("phaseId", String.valueOf(phase.getPhaseId()));
		// FullPhase is tested first because it is also a BasicPhase (it is passed to
		// writeDurationParameter), so the second branch receives only the other phases. The two
		// branches write their children in different orders.
		if (phase instanceof FullPhase)
		{
			FullPhase fp = (FullPhase) phase;
			writeExpressionParameter(phaseNode, "ExitCondition", fp.getExitCondition());

			writeDurationParameter(phaseNode, fp);

            Interpretation interpretationModeParam = fp.getInterpretationMode();
            if(interpretationModeParam != null){
                XmlNode interpretationModeNode = phaseNode.addChildNode("InterpretationMode");
                String valueString = interpretationModeParam.toString().toLowerCase();
                interpretationModeNode.setAttribute("type", valueString);
            }

            writeWaitDurationParameter(phaseNode, fp);

            writeExpressionParameter(phaseNode, "StartEvent", fp.getStartEventExpression());

            writeExpressionParameter(phaseNode, "EndEvent", fp.getEndEvent());

			writeExpressionParameter(phaseNode, "Condition", fp.getConditionExpression());

            writeStringParameter(phaseNode, "Description", fp.getDescription());
		}
		else if (phase instanceof BasicPhase)
		{
            writeDurationParameter(phaseNode, phase);

			writeExpressionParameter(phaseNode, "EndEvent", phase.getEndEvent());

			writeExpressionParameter(phaseNode, "ExitCondition", phase.getExitCondition());

	        writeStringParameter(phaseNode, "Description", phase.getDescription());
		}
	}

	/**
	 * Null or empty text writes nothing.
	 */
	private void writeStringParameter(XmlNode phaseNode, String nodeName, String description)
	{
		if (description != null && !description.isEmpty())
        {
            XmlNode stringNode = phaseNode.addChildNode(nodeName);
            stringNode.setContent(description);
        }
	}

	/**
	 * A single wait duration expression takes precedence and is written with interval="both". The
	 * lower and upper bounds are read only when it is null. Each bound that is present gets its
	 * own Expression, so a lone lower bound "10" in ms yields one Expression with
	 * interval="lower", unit="ms" and content "10". When none of the three is set, no WaitDuration
	 * node is written.
	 */
	private void writeWaitDurationParameter(XmlNode phaseNode, FullPhase fp)
	{
		SpecUPTimingExpression duration = fp.getWaitDurationTimingExpression();
		if(duration != null){
			XmlNode durationNode = phaseNode.addChildNode("WaitDuration");
			XmlNode simpleWaitDurationNode = durationNode.addChildNode("Expression");
			boolean isInfinite = duration.getInfinite();
			simpleWaitDurationNode.setAttribute("isInfinite", String.valueOf(isInfinite));
			if (!isInfinite)
			{
				simpleWaitDurationNode.setAttribute("unit", duration.getTimeUnit().getShortName().equals("µs") ? "us" : duration.getTimeUnit().getShortName());
				simpleWaitDurationNode.setContent(duration.getDefinition());
			}
			simpleWaitDurationNode.setAttribute("interval", "both");
		}
		else if(fp.getWaitDurationLowerTimingExpression() != null || fp.getWaitDurationUpperTimingExpression() != null){
			XmlNode durationNode = phaseNode.addChildNode("WaitDuration");
			if(fp.getWaitDurationLowerTimingExpression() != null){
				XmlNode lowerNode = durationNode.addChildNode("Expression");
				SpecUPTimingExpression lower = fp.getWaitDurationLowerTimingExpression();
				boolean isInfiniteLower = lower.getInfinite();
				lowerNode.setAttribute("isInfinite", String.valueOf(isInfiniteLower));
				if (!isInfiniteLower)
				{
					lowerNode.setAttribute("unit", lower.getTimeUnit().getShortName().equals("µs") ? "us" : lower.getTimeUnit().getShortName());
					lowerNode.setContent(lower.getDefinition());
				}
				lowerNode.setAttribute("interval", "lower");
			}
			if(fp.getWaitDurationUpperTimingExpression() != null){
				XmlNode upperNode = durationNode.addChildNode("Expression");
				SpecUPTimingExpression upper = fp.getWaitDurationUpperTimingExpression();
				boolean isInfiniteUpper = upper.getInfinite();
				upperNode.setAttribute("isInfinite", String.valueOf(isInfiniteUpper));
				if (!isInfiniteUpper)
				{
					upperNode.setAttribute("unit", upper.getTimeUnit().getShortName().equals("µs") ? "us" : upper.getTimeUnit().getShortName());
					upperNode.setContent(upper.getDefinition());
				}
				upperNode.setAttribute("interval", "upper");
			}
		}
	}


	/**
	 * Wraps the expression's definition in an Expression child of a node named nodeName. A null
	 * expression writes nothing.
	 */
	private void writeExpressionParameter(XmlNode phaseNode, String nodeName, SpecUPExpression expression)
	{
		if (expression != null){
			XmlNode expressionTypeNode = phaseNode.addChildNode(nodeName);
			String valueString = expression.getDefinition();
			XmlNode expressionNode = expressionTypeNode.addChildNode("Expression");
			expressionNode.setContent(valueString);
		}
	}

	/**
	 * Uses the same layout as the wait duration. A single duration written with interval="both"
	 * wins over the lower and upper bounds, which otherwise become separate Expressions marked
	 * "lower" and "upper". With none set, no Duration node appears.
	 */
	private void writeDurationParameter(XmlNode phaseNode, BasicPhase bp)
	{
		SpecUPTimingExpression duration = bp.getDuration();
		if(duration != null){
			XmlNode durationNode = phaseNode.addChildNode("Duration");
			XmlNode simpleDurationNode = durationNode.addChildNode("Expression");
			boolean isInfinite = duration.getInfinite();
			simpleDurationNode.setAttribute("isInfinite", String.valueOf(isInfinite));
			if (!isInfinite)
			{
				simpleDurationNode.setAttribute("unit", duration.getTimeUnit().getShortName().equals("µs") ? "us" : duration.getTimeUnit().getShortName());
				simpleDurationNode.setContent(duration.getDefinition());
			}
			simpleDurationNode.setAttribute("interval", "both");
		}
		else if(bp.getDurationLowerTimingExpression() != null || bp.getDurationUpperTimingExpression() != null){
			XmlNode durationNode = phaseNode.addChildNode("Duration");
			if(bp.getDurationLowerTimingExpression() != null){
				XmlNode lowerNode = durationNode.addChildNode("Expression");
				SpecUPTimingExpression lower = bp.getDurationLowerTimingExpression();
				boolean isInfiniteLower = lower.getInfinite();
				lowerNode.setAttribute("isInfinite", String.valueOf(isInfiniteLower));
				if (!isInfiniteLower)
				{
					lowerNode.setAttribute("unit", lower.getTimeUnit().getShortName().equals("µs") ? "us" : lower.getTimeUnit().getShortName());
					lowerNode.setContent(lower.getDefinition());
				}
				lowerNode.setAttribute("interval", "lower");
			}
			if(bp.getDurationUpperTimingExpression() != null){
				XmlNode upperNode = durationNode.addChildNode("Expression");
				SpecUPTimingExpression upper = bp.getDurationUpperTimingExpression();
				boolean isInfiniteUpper = upper.getInfinite();
				upperNode.setAttribute("isInfinite", String.valueOf(isInfiniteUpper));
				if (!isInfiniteUpper)
				{
					upperNode.setAttribute("unit", upper.getTimeUnit().getShortName().equals("µs") ? "us" : upper.getTimeUnit().getShortName());
					upperNode.setContent(upper.getDefinition());
				}
				upperNode.setAttribute("interval", "upper");
			}
		}
	}

	/**
	 * Contracts are written before requirements here.
	 */
	@Override
    public void createContracts(){
		super.createContracts();
		requirementExporter.createRequirements();
    }

	/**
	 * Adds the reference Info entries to the informal data node the base class returns.
	 */
	@Override
	XmlNode writeInformalData(SpecPattern specPattern, XmlNode specificationOrAssumption){
		XmlNode informalData = super.writeInformalData(specPattern, specificationOrAssumption);
		writeReferences(specPattern, informalData);
		return informalData;
	}

	/**
	 * Besides the comma-joined lengths and offsets, writes a "reference" Info holding the UUID of
	 * the first reference's requirement. With no references, all three Info nodes are written with
	 * empty content.
	 */
	private void writeReferences(SpecPattern specPattern, XmlNode infoGroup)
	{
		String offsets = "";
		String lengths = "";
		String referenceUid = "";

		for (SpecReference reference : specPattern.getReferences())
		{
			String length = reference.getLength();
			lengths += length + ",";
			String offset = reference.getOffset();
			offsets += offset + ",";
		}

		// remove last comma
		if (!lengths.isEmpty())
		{
			// lengths and offsets each gain one entry per reference, so checking lengths alone
			// covers both.
			lengths = lengths.substring(0, lengths.length() - 1);
			offsets = offsets.substring(0, offsets.length() - 1);
		}

		XmlNode info = infoGroup.addChildNode("Info");
		info.setAttribute("name", "reference_length");
		info.setContent(lengths);

		info = infoGroup.addChildNode("Info");
		info.setAttribute("name", "reference_offset");
		info.setContent(offsets);

		info = infoGroup.addChildNode("Info");
		info.setAttribute("name", "reference");

		// Only the first reference is consulted; further references do not change this Info.
		if (!specPattern.getReferences().isEmpty()){
			referenceUid= specPattern.getReferences().get(0).getRequirement().getUuid();
		} 

		info.setContent(referenceUid);
	}


}
