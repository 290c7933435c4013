package com.ez.eclient.service.rsrv.resolutions;

/**
 * Stand-in for the client program's manual resolutions service: the server's base URL comes from
 * the system property resolutions.url, and the service is started only when it is set.
 */
public class LocalResolutionsService implements ManualResolutionsService {

	private static String endpoint(String path) {
		return System.getProperty("resolutions.url") + path;
	}

	@Override
	public boolean isStarted() {
		return System.getProperty("resolutions.url") != null;
	}

	@Override
	public String getCurrentResolutionEndpoint() {
		return endpoint("/current");
	}

	@Override
	public String getLastResolutionEndpoint() {
		return endpoint("/last");
	}

	@Override
	public String getAppliedResEndpoint() {
		return endpoint("/applied");
	}

	@Override
	public String getRegisterEndpoint() {
		return endpoint("/register");
	}

	@Override
	public String getDeleteEndpoint() {
		return endpoint("/delete");
	}

	@Override
	public String getReapplyendpoint() {
		return endpoint("/reapply");
	}

	@Override
	public String getMatchingResolutionEndpoint() {
		return endpoint("/matching");
	}
}
