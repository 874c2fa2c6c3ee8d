package com.velvetec.core;

/**
 * One installed app in a ScanReport.
 */
public class AppInfo {
    /**
     * Every value stays null until its setter is called; permissions is held as one string, not a
     * list.
     */
    private String permissions;
    private String packageName;
    private String type;
    private String installer;
    private String signatureAlgorithm;
    private String signature;

    public void setPermissions(String permissions) {
        this.permissions = permissions;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setInstaller(String installer) {
        this.installer = installer;
    }

    public void setSignatureAlgorithm(String signatureAlgorithm) {
        this.signatureAlgorithm = signatureAlgorithm;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }
}
