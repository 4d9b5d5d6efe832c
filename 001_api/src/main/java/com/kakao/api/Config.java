package com.kakao.api;

/**
 * Build-time settings for the SDK; every host below is picked once, from the fixed deploy phase,
 * when the class loads.
 */
public class Config {
  enum DeployPhase { Alpha, Sandbox, Beta, Release };
    
  static final String CHARACTER_ENCODING = "UTF-8";
  
  static final boolean PUBLISH_3RDPARTY = true;
  
  /**
   * Changing this phase switches all three hosts together, since each host getter reads it.
   */
  static final DeployPhase DEPLOY_PHASE = DeployPhase.Release;
  
  /**
   * Server address configured for each deploy phase
   */
  static final String KAKAO_AUTH_HOST = getAuthServerUrl();
  /**
   * These initialisers run after DEPLOY_PHASE is set because it is a compile-time constant
   * declared above them.
   */
  static final String KAKAO_API_HOST = getApiServerUrl();
  static final String KAKAO_KAGE_HOST = getKageServerUrl();
  
  static String getAuthServerUrl() {
    switch (Config.DEPLOY_PHASE) {
      case Alpha: return "https://alpha-auth.kakao.com";
      case Sandbox: return "https://sandbox-auth.kakao.com";
      case Beta: return "https://beta-auth.kakao.com";
      case Release: default: return "https://auth.kakao.com";
    }
  }
  
  static String getApiServerUrl() {
    switch (Config.DEPLOY_PHASE) {
      case Alpha: return "https://alpha-api.kakao.com/v1";
      case Sandbox: return "https://sandbox-api.kakao.com/v1";
      case Beta: return "https://beta-api.kakao.com/v1";
      case Release: default: return "https://api.kakao.com/v1";
    }
  }
  
  /**
   * Only Alpha has its own upload host; every other phase shares the production upload host.
   */
  static String getKageServerUrl() {
    switch (Config.DEPLOY_PHASE) {
      case Alpha: return "http://dev-upload.example";
      case Sandbox:
      case Beta:
      case Release:
      default: return "https://up-m-story.kakao.com";
    }
  }
}
