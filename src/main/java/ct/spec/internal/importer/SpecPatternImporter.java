package ct.spec.internal.importer;

import ct.spec.SpecMacro;
import ct.spec.SpecPattern;
import ct.spec.SpecPatternParameter;
import ct.spec.SpecReference;
import ct.spec.SpecRequirement;
import ct.spec.SpecScope;
import ct.spec.SpecUniversalPattern;
import ct.xml.XmlNode;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

/**
 *
 * Imports patterns - including their referenced requirements - from a CEM XML file into the spec.
 */
public class SpecPatternImporter
{
	private static final String SUP13_DEFAULT_LEVEL = "default_level";
	private static final String SUP13_INTERPRETATION = "interpretation";
	private static final String SUP13_ACTIVATION_MODE = "activation_mode";
	private static final String SUP13_STARTUP_PHASE = "startup_phase";
	private static final String SUP13_INFINITY_SUFFIX = "_isInf";
	private static final String SUP13_ACTION_DELAY_MIN = "ActionDelayMin";
	private static final String SUP13_ACTION_START_EVENT_MIN = "ActionStartEvMin";
	private static final String NAME = "name";
	private static final String SPEC_ID = "specId";
	private static final String DESCRIPTION = "description";
	private static final String UUID = "uuid";

	public SpecPatternImporter()
	{
	}

	/**
	 * Import all patterns into the given spec.
	 */
	public void importPatterns(SpecScope scope, XmlNode rootNode)
	{

		List<XmlNode> patternNodes = getPatternNodes(scope, rootNode);
		for (XmlNode patternNode : patternNodes)
		{
			importPattern(scope, patternNode);
		}
	}


	SpecPattern importPattern(SpecScope scope, XmlNode patternNode) {
		List<XmlNode> infos = patternNode.getNodes("InfoGroup/Info");
		List<XmlNode> formals = patternNode.getNodes("FormalPattern");
		// Patterns lacking either an Info or a FormalPattern are skipped without adding anything.
		if (infos.isEmpty() || formals.isEmpty()) { return null;}

		String name = null;
		String description = "";
		for (XmlNode info : infos)
		{
			String infoName = info.getAttribute(NAME);
			// The name stays null if no Info is called "name". The description falls back to the
			// empty string.
			if (infoName.equals(NAME))
			{
				name = info.getContent();
			}
			else if (infoName.equals(DESCRIPTION))
			{
				description = info.getContent();
			}
		}

		// Only the first FormalPattern supplies the specId and the parameters.
		XmlNode formal = formals.get(0);
		String specId = formal.getAttribute(SPEC_ID);

		SpecPattern pattern = new SpecPattern(name, specId);
		pattern.setDescription(description);

		// Parameters are handled in document order. An "_isInf" flag needs its base parameter
		// added earlier, and the ActionStartEvMin_isInf check reads the interpretation, so
		// "interpretation" must come before it.
		for (XmlNode parameterNode : formal.getNodes("ParameterGroup/Parameter")) {
			String displayName = parameterNode.getAttribute(NAME);
			String expression = parameterNode.getContent();

			SpecPatternParameter param = makePatternParam(scope,pattern,displayName,expression);
			if(param!=null) { pattern.addParameter(displayName, param);}
		}


		scope.addPattern(pattern);
		return pattern;
	}

	/**
	 *  creates a SpecPatternParameter from a displayName and an expression. If the resulting parameter is a timing parameter, then it is parsed and
	 *  already stripped of its time unit. E.g. expression "200ms" will result in a SpecPatternParameter
	 *  with definiton "200" and timeunit "ms".
	 *
	 * @param scope required for looking up the time unit in case it is specified by a macro
	 * @param pattern required for parsing SUP parameters which override existing properties (e.g. "interpretation")
	 * @param displayName the name of the parameter, appearing in the GUI
	 * @param expression the expression of the parameter in the GUI
	 * @return null in case this expression is not relevant for the spec (i.e. it configures important parts of the pattern but is not part of the pattern itself)
	 */
	public SpecPatternParameter makePatternParam(SpecScope scope,SpecPattern pattern,String displayName,String expression)
	{
		// Special SUP parameters are tested before timing parameters. So ActionDelayMin is dropped
		// here even though ACTIONDELAYMIN is a SUP timing name.
		if (isSupSpecialParameter(pattern, displayName, expression)) {
			return null;
		}
		else {
			boolean isTimeParam = isSupTimingParameter(displayName)
					||isClassicTimingParameter(displayName);
			if (isTimeParam) {
				String[] defAndUnit = getTimeUnitFromDefinition(scope,
						expression);
				String def = defAndUnit[0];
				String unit = defAndUnit[1];

				SpecPatternParameter timeParam = new SpecPatternParameter(def);
				timeParam.setTimeParam(true);
				// "m" is stored as "min", so "5m" and "5min" give the same unit.
				if (unit.equals("m")) {unit = "min";}
				timeParam.setTimeUnit(unit);
				return timeParam;
			}
			else {
				SpecPatternParameter propertyParam = new SpecPatternParameter(
						expression);
				propertyParam.setTimeParam(false);
				return propertyParam;
			}
		}
	}

	/**
	 * parses SUP parameters like "activation_mode" and "interpretation" that imply an extra property of the pattern in the spec.
	 * these parameters are mapped to their respective property (e.g., "activation_mode" ->
	 * {@link SpecUniversalPattern#setSupActivationMode(SpecUniversalPattern.ActivationMode)}
	 * @return true if the parameter is parsed, false if not.
	 */
	private boolean isSupSpecialParameter(SpecPattern pattern, String displayName, String expression) {

		// Branch order matters. The specific "_isInf" names must be tested before the generic
		// suffix check, or they would be treated as infinity flags. ActionStartEvMin_isInf is
		// ignored only when the interpretation is already ORDERING; otherwise it falls through to
		// setSupInfinityFlag.
		if (SUP13_ACTIVATION_MODE.equals(displayName))
		{
			setSupActivationMode(pattern, expression);
		}
		else if (SUP13_DEFAULT_LEVEL.equals(displayName))
		{
			// ignored, not taken into account for the spec
		}
		else if ((SUP13_ACTION_START_EVENT_MIN + SUP13_INFINITY_SUFFIX).equals(displayName) &&
				/* is infinity flag onto ordering pattern */
				pattern.getInterpretation() == SpecUniversalPattern.Interpretation.ORDERING)
		{
			// ignored, not interpreted by the spec
		}
		else if (SUP13_ACTION_DELAY_MIN.equals(displayName))
		{
			// ignored, not taken into account for the spec
		}
		else if ((SUP13_ACTION_DELAY_MIN + SUP13_INFINITY_SUFFIX)
				.equals(displayName))
		{
			// ignored, not taken into account for the spec
		}
		else if (displayName.contains(SUP13_INFINITY_SUFFIX)) {
			setSupInfinityFlag(pattern,displayName,expression);
		}
		else if (SUP13_INTERPRETATION.equals(displayName)) {
			setSupInterpretation(pattern,expression);
		}
		else if (SUP13_STARTUP_PHASE.equals(displayName)) {
			setSupStartupPhase(pattern,expression);
		}
		else {
			return false;
		}
		return true;
	}

	private void setSupStartupPhase(SpecPattern pattern,String expression) {
		// Non-numeric text throws NumberFormatException. Codes 1, 2 and 3 map to the phases in
		// declaration order.
		int code = Integer.parseInt(expression);
		SpecUniversalPattern.StartupPhase phase;
		if (code == 1)
		{
			phase = SpecUniversalPattern.StartupPhase.IMMEDIATE;
		}
		else if (code == 2)
		{
			phase = SpecUniversalPattern.StartupPhase.AFTER_N_STEPS;
		}
		else if (code == 3)
		{
			phase = SpecUniversalPattern.StartupPhase.AFTER_REACHING_R;
		}
		else {
			throw new IllegalArgumentException(
					"startup phase in spec must be one of {1, 2, 3} but was " + expression);
		}
		pattern.setSupStartupPhase(phase);
	}

	private void setSupActivationMode(SpecPattern pattern,String expression) {

		int code = Integer.parseInt(expression);
		SpecUniversalPattern.ActivationMode mode;
		if (code == 1)
		{
			mode = SpecUniversalPattern.ActivationMode.INIT;
		}
		else if (code == 2)
		{
			mode = SpecUniversalPattern.ActivationMode.FIRST;
		}
		else if (code == 3)
		{
			mode = SpecUniversalPattern.ActivationMode.CYCLIC;
		}
		else {
			throw new IllegalArgumentException(
					"activation mode in spec must be one of {1, 2, 3} but was " + expression);
		}
		pattern.setSupActivationMode(mode);
	}

	private void setSupInterpretation(SpecPattern pattern,String expression) {
		int code = Integer.parseInt(expression);
		SpecUniversalPattern.Interpretation interpretation;
		if (code == 1)
		{
			interpretation = SpecUniversalPattern.Interpretation.INVARIANT;
		}
		else if (code == 2)
		{
			interpretation = SpecUniversalPattern.Interpretation.PROGRESS;
		}
		else if (code == 3) {
			interpretation = SpecUniversalPattern.Interpretation.ORDERING;
		}
		else {
			throw new IllegalArgumentException(
					"interpretation in spec must be one of {1, 2, 3} but was " + expression);
		}
		pattern.setSupInterpretation(interpretation);
	}

	private void setSupInfinityFlag(SpecPattern pattern,String displayName,String expression) {
		// Strips the trailing suffix, e.g. "ActionMax_isInf" gives "ActionMax".
		String realDisplayName = displayName.substring(0, displayName.length()-SUP13_INFINITY_SUFFIX.length());
		SpecPatternParameter param = pattern.getParameters().get(realDisplayName);
		if (param == null)
		{
			throw new RuntimeException("Cannot set infinity flag on not yet imported parameter " + realDisplayName);
		}
		else
			if (!isSupTimingParameter(realDisplayName))
			{
				throw new IllegalStateException("Cannot set infinity flag on non-timing parameter " + realDisplayName);
			}
			else {
				// Only "1" marks the parameter infinite; any other value clears the flag.
				boolean isInfinite = expression.equals("1");
				param.setInfinite(isInfinite);
			}
	}

	/**
	 *
	 * @param definition expression of the pattern parameter maybe having its timing unit appended
	 * @return a String tuple (expression,timeunit) where the timeunit is "steps" if no timeunit could be found
	 */
	String[] getTimeUnitFromDefinition(SpecScope scope,String definition) {
		// A definition of exactly "$" plus a time macro name, e.g. "$T", is kept whole and takes
		// that macro's time unit. Macros must therefore be imported before patterns.
		Optional<SpecMacro> usedMacroOpt = scope.getMacros().stream()
				.filter(m->m.isTimeMacro())
				.filter(m->definition.equals("$"+m.getName()))
				.findFirst();
		if (usedMacroOpt.isPresent()) {return new String[]{definition,usedMacroOpt.get().getTimeUnit()};}


		// Order matters: "ms", "ns" and "us" must be tested before "s", or "200ms" would split
		// into "200m" and "s". Here it gives ["200", "ms"].
		Optional<String> timeUnitOpt = Arrays.asList("ms","min","m","ns","us","h","s").stream()
				.filter(unit->definition.endsWith(unit))
				.findFirst();
		if (timeUnitOpt.isPresent()) {String expressionWoTimeUnit = definition.substring(0, definition.length() - timeUnitOpt.get().length());
			return new String[]{expressionWoTimeUnit,timeUnitOpt.get()};}


		// No macro and no known suffix: the whole expression is kept and the unit is "steps".
		return new String[] {definition,"steps"};
	}

	boolean isClassicTimingParameter(String displayName) {
		return displayName.startsWith("max_");
	}

	boolean isSupTimingParameter(String displayName) {
		for (SUPCounterParameters timeParam : SUPCounterParameters.values())
		{
			// Matching ignores case by upper-casing the display name, e.g. "ActionMax" matches
			// ACTIONMAX.
			if (timeParam.name().equals(displayName.toUpperCase()))
			{
				return true;
			}
		}
		return false;
	}

	List<XmlNode> getPatternNodes(SpecScope scope, XmlNode rootNode) {
		// Only the first pattern group for the component is used, and every child node of it is
		// imported as a pattern.
		List<XmlNode> groups = rootNode.getNodes("Patterns/PatternGroup[@component='" + scope.getId() + "']");
		if (!groups.isEmpty())
		{
			return groups.get(0).getChildNodes();
		}
		return Collections.emptyList();
	}

	/**
	 * to be called after importing patterns using {@link #importPatterns(SpecScope, XmlNode)}.
	 */
	public void importReferences(SpecScope scope, XmlNode rootNode)
	{
		List<XmlNode> requirementNodes = rootNode.getNodes("Requirements/RequirementsGroup[@component='"+scope.getId()+"']/Requirement");
		for (XmlNode requirementNode : requirementNodes) {
			List<XmlNode> specificationLinks = requirementNode.getNodes("SpecificationLinkGroup/SpecificationLink");
			String reqUuid = requirementNode.getAttribute(UUID);
			// Looked up among requirements already in the scope, so importRequirements must have
			// run first.
			SpecRequirement requirement = getRequirementForUuid(scope, reqUuid);

			for (XmlNode specificationLink : specificationLinks)
			{
				String patternId = specificationLink.getAttribute("specification");
				XmlNode patternInfoGroup;
				try {
					patternInfoGroup = getPatternInfoNodeForId(scope, rootNode, patternId);
				}
				catch (IndexOutOfBoundsException e)
				{
					// no pattern with this id, skip the link
					continue;
				}
				String patternName = patternInfoGroup.getNodes("Info[@name='"+NAME+"']").get(0).getContent();
				String lengthKommaList = patternInfoGroup.getNodes("Info[@name='reference_length']").get(0).getContent();
				String offsetKommaList = patternInfoGroup.getNodes("Info[@name='reference_offset']").get(0).getContent();
				// Looked up by name, so importPatterns must have run first. With duplicate names,
				// the first pattern wins.
				SpecPattern pattern = getPattern(scope, patternName);
				// The two lists are parallel. For lengths "3,5" and offsets "10,20", the
				// references are (3,10) and (5,20). The offsets need at least as many entries as
				// the lengths.
				String[] lengths = lengthKommaList.split(",");
				String[] offsets = offsetKommaList.split(",");
				for (int i = 0;i < lengths.length;i++) {

					String length = lengths[i];
					String offset = offsets[i];
					SpecReference reference = new SpecReference(requirement, length, offset);
					pattern.addReference(reference);
				}
			}
		}
	}

	 SpecPattern getPattern(SpecScope scope, String patternName) {
		 for (SpecPattern pattern : scope.getPatterns()) {
			 if (patternName.equals(pattern.getName()))
			 {
				 return pattern;
			 }
		 }
		 return null;
	 }

	 SpecRequirement getRequirementForUuid(SpecScope scope, String reqUuid)
	 {
		 for (SpecRequirement requirement : scope.getRequirements())
		 {
			 if (requirement.getUuid().equals(reqUuid))
				 return requirement;
		 }
		 return null;
	 }

	XmlNode getPatternInfoNodeForId(SpecScope scope, XmlNode rootNode, String patternId)
	{
		return rootNode.getNodes("Patterns/PatternGroup[@component='"+scope.getId()+"']/Pattern[@id='"+patternId+"']/InfoGroup[@name='informal']").get(0);
	}

	/**
	 * Display names whose upper-cased form equals one of these constants are treated as timing
	 * parameters. Adding a constant changes how such parameters are parsed.
	 */
	enum SUPCounterParameters {
		STARTUP_N, STARTUP_DELAY, CYCLE_DELAY, GLOBALSCOPE, TRIGGERMIN, TRIGGERMAX, ACTIONSTARTEVMIN, ACTIONSTARTEVMAX, ACTIONMIN, ACTIONMAX, ACTIONDELAYMIN
	}
}
