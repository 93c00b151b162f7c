package at.galriRel.universalModules.core.model;

/**
 * ENUM über die Kommunikationsart
 */
public enum CommunicationType {
    DefaultDongle, Module, Unknown
}
