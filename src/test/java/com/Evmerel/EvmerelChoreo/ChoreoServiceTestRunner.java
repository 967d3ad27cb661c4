/*
 * A Robolectric runner for the Evmerel tests. Its constructor starts ChoreoService before any test
 * runs, and every test's class loader configuration excludes that class.
 */
package com.Evmerel.EvmerelChoreo;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

import standin.evmerel.ChoreoService;

/**
 * Starts the choreo-service stand-in outside the sandbox and shares it with the tests.
 */
public class ChoreoServiceTestRunner extends RobolectricTestRunner {
	public ChoreoServiceTestRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
		try {
			ChoreoService.start();
		} catch (Exception e) {
			// A startup failure is reported as an initialisation error, so JUnit marks the class
			// as failed instead of running its tests.
			throw new InitializationError(e);
		}
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		// doNotAcquireClass makes each sandbox load ChoreoService from the runner's own class
		// loader, so tests share the static state started in the constructor instead of getting a
		// fresh copy.
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
				.doNotAcquireClass(ChoreoService.class.getName())
				.build();
	}
}
