package com.kakao.api;

/**
 * Contains helper functions and constants for building consistent API
 * endpoints.
 */
public class Config {

	static final String CHARACTER_ENCODING = "UTF-8";

	enum DeployPhase {
		Alpha,
		Sandbox,
		Beta,
		Release
	}

	/**
	 * Every host constant below is computed once, at class initialization, from this phase, or
	 * from its sdk.*.host system property when that is set, so switching environments means
	 * changing this value and rebuilding, or setting the property before this class loads.
	 */
	static final DeployPhase DEPLOY_PHASE = DeployPhase.Release;

	static final boolean PUBLISH_3RDPARTY = true;

	static String getAuthServerUrl() {
		switch (DEPLOY_PHASE) {
		case Alpha:
			return "https://alpha-auth.kakao.com";
		case Sandbox:
			return "https://sandbox-auth.kakao.com";
		case Beta:
			return "https://beta-auth.kakao.com";
		default:
			return "https://auth.kakao.com";
		}
	}

	/**
	 * Must be declared after DEPLOY_PHASE: static initializers run in textual order, and a
	 * compile-time constant phase keeps that safe.
	 */
	static final String KAKAO_AUTH_HOST = System.getProperty("sdk.auth.host", getAuthServerUrl());

	static String getApiServerUrl() {
		switch (DEPLOY_PHASE) {
		case Alpha:
			return "https://alpha-api.kakao.com/v1";
		case Sandbox:
			return "https://sandbox-api.kakao.com/v1";
		case Beta:
			return "https://beta-api.kakao.com/v1";
		default:
			return "https://api.kakao.com/v1";
		}
	}

	static final String KAKAO_API_HOST = System.getProperty("sdk.api.host", getApiServerUrl());

	static String getGameApiServerUrl() {
		switch (DEPLOY_PHASE) {
		case Alpha:
			return "https://alpha-gameapi.kakao.com/v1";
		case Sandbox:
			return "https://sandbox-gameapi.kakao.com/v1";
		case Beta:
			return "https://beta-gameapi.kakao.com/v1";
		default:
			return "https://gameapi.kakao.com/v1";
		}
	}

	static final String KAKAO_GAMEAPI_HOST = System.getProperty("sdk.gameapi.host", getGameApiServerUrl());

	/**
	 * Beta has no case here, so it falls through to the release host.
	 */
	static String getKageServerUrl() {
		switch (DEPLOY_PHASE) {
		case Alpha:
			return "http://dev-host-2.example";
		case Sandbox:
			return "https://sandbox-api-up-m-story.kakao.com";
		default:
			return "https://up-m-story.kakao.com";
		}
	}

	static final String KAKAO_KAGE_HOST = System.getProperty("sdk.kage.host", getKageServerUrl());

	/**
	 * Alpha and Sandbox share one host; Beta again uses the release host.
	 */
	static String getKageForLinkServerUrl() {
		switch (DEPLOY_PHASE) {
		case Alpha:
		case Sandbox:
			return "http://dev-host-1.example";
		default:
			return "http://gc.kakao.co.kr";
		}
	}

	static final String KAKAO_KAGE_FOR_LINK_HOST = getKageForLinkServerUrl();
}
