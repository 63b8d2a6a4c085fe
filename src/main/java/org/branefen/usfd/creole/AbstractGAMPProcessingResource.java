/*
 * Supplies the ProcessingResource plumbing GATE needs on top of AbstractGAMP. init does no work
 * and returns the instance, and reInit just calls it again. Features and name are plain held
 * fields. Parameter reads and writes go through AbstractResource's static helpers applied to this
 * object.
 */
package org.branefen.usfd.creole;

import gate.Factory;
import gate.FeatureMap;
import gate.ProcessingResource;
import gate.Resource;
import gate.creole.AbstractResource;
import gate.creole.ResourceInstantiationException;

import org.branefen.usfd.mad.AbstractGAMP;

/**
 * A GAMP (see AbstractGAMP) that is also a GATE processing resource, so that GATE can create it,
 * set its parameters and run it in an application. Subclasses give runLogic and execute.
 */
public abstract class AbstractGAMPProcessingResource extends AbstractGAMP implements ProcessingResource {

	private FeatureMap features = Factory.newFeatureMap();
	private String name;
	/**
	 * Set by interrupt and never cleared here, so a subclass that runs again must reset it itself.
	 */
	protected boolean interrupted;

	public Resource init() throws ResourceInstantiationException {
		return this;
	}

	public void reInit() throws ResourceInstantiationException {
		init();
	}

	public void cleanup() {
	}

	public FeatureMap getFeatures() {
		return features;
	}

	public void setFeatures(FeatureMap features) {
		this.features = features;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Object getParameterValue(String parameterName) throws ResourceInstantiationException {
		return AbstractResource.getParameterValue(this, parameterName);
	}

	public void setParameterValue(String parameterName, Object value) throws ResourceInstantiationException {
		// A single value is wrapped in a one-entry FeatureMap so it takes the same path as
		// setParameterValues.
		setParameterValues(gate.Utils.featureMap(parameterName, value));
	}

	public void setParameterValues(FeatureMap parameters) throws ResourceInstantiationException {
		AbstractResource.setParameterValues(this, parameters);
	}

	public void interrupt() {
		interrupted = true;
	}

	public boolean isInterrupted() {
		return interrupted;
	}
}
