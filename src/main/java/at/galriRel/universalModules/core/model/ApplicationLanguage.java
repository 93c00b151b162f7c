package at.galriRel.universalModules.core.model;

/**
 * Enum über die Software Sprache.
 */
public enum ApplicationLanguage {
    System, LanguageFromModule
}
