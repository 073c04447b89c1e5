/*
 * Keeps the signed-in e-mail in a static field for the whole process.
 */
package core;

/**
 * The signed-in user of this app session.
 */
public class UserContext {
    public static String userEmail;

    public static void setUserEmail(String email) {
        userEmail = email;
    }
}
