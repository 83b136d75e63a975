package com.ixlevio.trapcall.host;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Part of the phone's stand-in: leaves ITelephony to the declaration in stubs/, which has the
 * endCall() that the SDK 35 copy lacks.
 */
public class PhoneRunner extends RobolectricTestRunner {
	
	public PhoneRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
	}
	
	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
				.doNotAcquireClass("com.android.internal.telephony.ITelephony").build();
	}
	
}
