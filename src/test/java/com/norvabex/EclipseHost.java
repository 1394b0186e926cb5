/*
 * Starts an in-process Equinox framework once per JUnit launcher session and shuts it down when
 * the session closes. The bundle list is built from the test class path: Eclipse runtime jars are
 * either started or only installed, depending on their names, the main classes folder is started,
 * and the test host folder is added last. BundleOfClass then maps a class back to the bundle whose
 * location ends with the folder or jar the class was loaded from.
 */
package com.norvabex;

import java.io.File;
import java.security.CodeSource;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.eclipse.core.runtime.adaptor.EclipseStarter;
import org.junit.platform.launcher.LauncherSession;
import org.junit.platform.launcher.LauncherSessionListener;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.connect.FrameworkUtilHelper;

/**
 * Starts the Eclipse platform (Equinox) once, in-process, before any test, with
 * target/classes as the bundle com.norvabex and a test bundle that contributes
 * the product com.norvabex.testhost.product.
 * <p>
 * With boot delegation every bundle's classes come from the class path, so
 * {@link BundleOfClass} tells the framework which bundle a class stands for.
 */
public class EclipseHost implements LauncherSessionListener {

	@Override
	public void launcherSessionOpened(LauncherSession session) {
		try {
			// A second session in the same JVM reuses the running framework instead of starting
			// another one.
			if (EclipseStarter.isRunning())
				return;
			final Path area = Files.createTempDirectory("norvabex-host");
			final StringBuilder bundles = new StringBuilder();
			// Surefire publishes the test class path in its own property; outside Surefire the JVM
			// class path is used instead.
			for (String entry : System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")).split(File.pathSeparator)) {
				final String name = new File(entry).getName();
				String start = null;
				// equinox.common starts at start level 2, the core runtime, registry and app
				// bundles start at the default level, other Eclipse and OSGi service jars are only
				// installed, and the org.eclipse.osgi and org.eclipse.swt jars are never listed.
				if (name.startsWith("org.eclipse.equinox.common"))
					start = "@2:start";
				else if (name.startsWith("org.eclipse.core.runtime") || name.startsWith("org.eclipse.equinox.registry")
						|| name.startsWith("org.eclipse.equinox.app"))
					start = "@start";
				else if (name.startsWith("org.eclipse.") && !name.startsWith("org.eclipse.osgi") && !name.startsWith("org.eclipse.swt")
						|| name.startsWith("org.osgi.service."))
					start = "";
				else if (entry.endsWith("classes") && !entry.endsWith("test-classes"))
					start = "@start";
				if (start != null)
					bundles.append("reference:").append(new File(entry).toURI()).append(start).append(',');
			}
			// The test host bundle comes last, so it needs no trailing comma, and it gets no start
			// suffix.
			bundles.append("reference:").append(new File("target/test-classes/testhost").getAbsoluteFile().toURI());

			for (String folder : new String[] { "install", "instance" })
				Files.createDirectory(area.resolve(folder));
			final Map<String, String> props = new HashMap<String, String>();
			props.put("osgi.configuration.area", area.resolve("configuration").toUri().toString());
			props.put("osgi.install.area", area.resolve("install").toUri().toString());
			props.put("osgi.instance.area", area.resolve("instance").toUri().toString());
			props.put("osgi.parentClassloader", "app");
			props.put("org.osgi.framework.bootdelegation", "*");
			// No Eclipse application is run; the platform only serves the tests, with the product
			// that the test host bundle contributes.
			props.put("eclipse.ignoreApp", "true");
			props.put("eclipse.product", "com.norvabex.testhost.product");
			props.put("osgi.bundles", bundles.toString());
			EclipseStarter.setInitialProperties(props);
			EclipseStarter.startup(new String[0], null);
			// equinox.common's activator needs BundleOfClass, which answers once startup has returned
			for (Bundle bundle : EclipseStarter.getSystemBundleContext().getBundles())
				if (bundle.getSymbolicName().equals("org.eclipse.equinox.common") && bundle.getState() != Bundle.ACTIVE)
					bundle.start();
		} catch (Exception e) {
			throw new IllegalStateException("Cannot start the Eclipse host", e);
		}
	}

	@Override
	public void launcherSessionClosed(LauncherSession session) {
		try {
			EclipseStarter.shutdown();
		} catch (Exception e) {
			throw new IllegalStateException("Cannot stop the Eclipse host", e);
		}
	}

	/** The bundle installed from the jar or folder that a class was loaded from. */
	public static class BundleOfClass implements FrameworkUtilHelper {
		@Override
		public Optional<Bundle> getBundle(Class<?> classFromBundle) {
			final BundleContext context = EclipseStarter.getSystemBundleContext();
			final CodeSource source = classFromBundle.getProtectionDomain().getCodeSource();
			if (context == null || source == null)
				return Optional.empty();
			try {
				final File file = new File(source.getLocation().toURI());
				// For a folder the tail keeps a trailing slash: target/classes gives /classes/,
				// which matches its reference location but not .../test-classes/, because the
				// leading slash is part of the tail.
				final String tail = "/" + file.getName() + (file.isDirectory() ? "/" : "");
				for (Bundle bundle : context.getBundles())
					if (bundle.getLocation().endsWith(tail))
						return Optional.of(bundle);
			} catch (Exception e) {
				// not a file: no bundle
			}
			return Optional.empty();
		}
	}
}
