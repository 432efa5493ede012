package me.lam.bluetoothchat.model;

import java.io.Serializable;

/**
 * The profile a phone advertises over Bluetooth LE; Native encodes and decodes it.
 */
public class Advertiser implements Serializable, Cloneable {

    private static final String ANONYMOUS_MAC_ADDRESS = "02:00:00:00:00:00";

    public enum Avatar {AVATAR_1, AVATAR_2, AVATAR_3, AVATAR_4, AVATAR_5, AVATAR_6, AVATAR_7, AVATAR_8}

    public enum Gender {SECRECY, MALE, FEMALE}

    public enum Occupation {
        IT, MANUFACTURING, MEDICAL, FINANCIAL, BUSINESS, CULTURE, ART, LAW, EDUCATION, ADMINISTRATION, MODEL,
        STEWARDESS, STUDENT, OTHERS
    }

    public enum MaritalStatus {SECRECY, SINGLE, FALL_IN_LOVE, MARRIED, GAY}

    private String macAddress;
    private boolean connectible;
    private String personalDescription;
    private Avatar avatar;
    private Gender gender;
    private byte age;
    private Occupation occupation;
    private MaritalStatus maritalStatus;

    /**
     * True for the address Android gives apps that may not read the real one.
     */
    public static boolean isAnonymousMacAddress(String macAddress) {
        return ANONYMOUS_MAC_ADDRESS.equalsIgnoreCase(macAddress);
    }

    @Override
    public Advertiser clone() {
        try {
            return (Advertiser) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    public String getMacAddress() {
        return macAddress;
    }

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    public boolean isConnectible() {
        return connectible;
    }

    public void setConnectible(boolean connectible) {
        this.connectible = connectible;
    }

    public String getPersonalDescription() {
        return personalDescription;
    }

    public void setPersonalDescription(String personalDescription) {
        this.personalDescription = personalDescription;
    }

    public Avatar getAvatar() {
        return avatar;
    }

    public void setAvatar(Avatar avatar) {
        this.avatar = avatar;
    }

    public Gender getGender() {
        return gender;
    }

    public void setGender(Gender gender) {
        this.gender = gender;
    }

    public byte getAge() {
        return age;
    }

    public void setAge(byte age) {
        this.age = age;
    }

    public Occupation getOccupation() {
        return occupation;
    }

    public void setOccupation(Occupation occupation) {
        this.occupation = occupation;
    }

    public MaritalStatus getMaritalStatus() {
        return maritalStatus;
    }

    public void setMaritalStatus(MaritalStatus maritalStatus) {
        this.maritalStatus = maritalStatus;
    }
}
