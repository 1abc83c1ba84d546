/*
 * Immutable holder of the six values the trial registration form sends. preFilled derives the
 * starting names from the system user name.
 */
package org.zeroturnaround.jrebel.client.licensing;

/**
 * What the trial registration form sends.
 */
public class TrialRegistrationFormData {

  private final String firstName;
  private final String lastName;
  private final String email;
  private final String phone;
  private final String company;
  private final String installationGuid;

  public TrialRegistrationFormData(String firstName, String lastName, String email, String phone, String company,
      String installationGuid) {
    this.firstName = firstName;
    this.lastName = lastName;
    this.email = email;
    this.phone = phone;
    this.company = company;
    this.installationGuid = installationGuid;
  }

  /**
   * The form's starting values: the names guessed from the operating system account ("jane.doe"
   * gives Jane / Doe), the rest empty.
   */
  public static TrialRegistrationFormData preFilled() {
    // Splits once, at the first run of dots, underscores or whitespace. "jane.doe" gives ["jane",
    // "doe"], "jane_van.doe" gives ["jane", "van.doe"], and a missing user.name gives [""].
    String[] parts = System.getProperty("user.name", "").trim().split("[._\\s]+", 2);
    // Later separators become single spaces and only the first letter is raised, so "van.doe"
    // gives "Van doe".
    String last = parts.length > 1 ? capitalize(parts[1].replaceAll("[._]+", " ")) : "";
    // The installation id starts as null rather than empty.
    return new TrialRegistrationFormData(capitalize(parts[0]), last, "", "", "", null);
  }

  private static String capitalize(String s) {
    // The empty check guards input such as an empty user name, where charAt(0) would throw.
    return s.isEmpty() ? s : Character.toUpperCase(s.charAt(0)) + s.substring(1);
  }

  public String getFirstName() {
    return firstName;
  }

  public String getLastName() {
    return lastName;
  }

  public String getEmail() {
    return email;
  }

  public String getPhone() {
    return phone;
  }

  public String getCompany() {
    return company;
  }

  public String getInstallationGuid() {
    return installationGuid;
  }

  @Override
  public String toString() {
    return "TrialRegistrationFormData[" + firstName + " " + lastName + ", " + email + ", " + phone + ", " + company
        + ", guid=" + installationGuid + "]";
  }
}
