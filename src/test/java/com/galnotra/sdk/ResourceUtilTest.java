/*
 * Pins the input checks used on the register and login forms: password, username, phone, email,
 * six-digit code, ID-card and date rules, plus adult age on an ID card and name format. Each check
 * is a static call on ResourceUtil, so the tests need no state between them. They probe the
 * boundaries: length limits, leap days, the ID card's final check character and the exact
 * eighteenth birthday.
 */
package com.galnotra.sdk;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ResourceUtilTest {

  @Test
  public void registerFormInputs() {
    assertTrue(ResourceUtil.isValidPassword("abc_12.3@x"));
    assertTrue(ResourceUtil.isValidUsername("player1"));
    assertTrue(ResourceUtil.isEmailOrPhone("me@mail.example"));
    assertTrue(ResourceUtil.isSixDigitCode("012345"));
  }

  @Test
  public void passwordLengthAndCharacters() {
    // Five characters fail and six pass, and 32 pass while 33 fail, so the accepted length is 6 to
    // 32.
    assertFalse(ResourceUtil.isValidPassword("abc12"));
    assertTrue(ResourceUtil.isValidPassword("abc123"));
    assertTrue(ResourceUtil.isValidPassword(repeat('a', 32)));
    assertFalse(ResourceUtil.isValidPassword(repeat('a', 33)));
    // A space fails, and so do non-ASCII characters even when the length is within range.
    assertFalse(ResourceUtil.isValidPassword("abc 123"));
    assertFalse(ResourceUtil.isValidPassword("密码密码密码"));
    assertFalse(ResourceUtil.isValidPassword(null));
  }

  @Test
  public void phoneCodeAndEmail() {
    assertTrue(ResourceUtil.isValidPhone("13800138000"));
    // Only a bare 11-digit number passes, so a leading plus sign or a ten-digit number fails.
    assertFalse(ResourceUtil.isValidPhone("+8613800138"));
    assertFalse(ResourceUtil.isValidPhone("1380013800"));
    assertFalse(ResourceUtil.isSixDigitCode("12345a"));
    assertFalse(ResourceUtil.isEmail("me@mail"));
    assertTrue(ResourceUtil.isEmailOrPhone("13800138000"));
    assertFalse(ResourceUtil.isEightAlphanumeric("abcd-123"));
    // The test pins that an empty string passes this check while null fails it.
    assertTrue(ResourceUtil.isNumericOrNull(""));
    assertFalse(ResourceUtil.isNumericOrNull(null));
  }

  @Test
  public void idCardCheckCodeAndDate() {
    assertTrue(ResourceUtil.isValidIdCard("11010519491231002X"));
    // The final check character X is accepted in either case; the same digits ending in 1 fail,
    // because the check character no longer matches.
    assertTrue(ResourceUtil.isValidIdCard("11010519491231002x"));
    assertFalse(ResourceUtil.isValidIdCard("110105194912310021"));
    // 30 February does not exist; 29 February only in leap years.
    assertFalse(ResourceUtil.isValidDate("20010230", 2020));
    assertTrue(ResourceUtil.isValidDate("20000229", 2020));
    // 1900 is divisible by 100 but not by 400, so it is not a leap year and its 29 February is
    // rejected.
    assertFalse(ResourceUtil.isValidDate("19000229", 2020));
    // A year before 1900 is rejected even though the date itself exists.
    assertFalse(ResourceUtil.isValidDate("18991231", 2020));
  }

  @Test
  public void idCardAdultOnTheEighteenthBirthday() {
    // The birthday is taken from today's calendar, so the boundary moves with the run date:
    // exactly 18 years ago passes, and one day later is still under age.
    Calendar today = Calendar.getInstance();
    Calendar birthday = (Calendar) today.clone();
    birthday.add(Calendar.YEAR, -18);
    assertTrue(ResourceUtil.isPlausibleIdCard(idWithBirth(birthday)));
    birthday.add(Calendar.DAY_OF_MONTH, 1);
    assertFalse(ResourceUtil.isPlausibleIdCard(idWithBirth(birthday)));
  }

  @Test
  public void chineseName() {
    assertTrue(ResourceUtil.isChineseName("张三"));
    // A middle dot between the parts of a name is accepted; a single character or Latin letters
    // are not.
    assertTrue(ResourceUtil.isChineseName("阿依·古丽"));
    assertFalse(ResourceUtil.isChineseName("张"));
    assertFalse(ResourceUtil.isChineseName("Zhang San"));
  }

  private static String idWithBirth(Calendar birth) {
    // Builds an 18-character number: a 6-digit prefix, the 8-digit yyyyMMdd birth date, then 4
    // fixed characters; Locale.US keeps the digits ASCII.
    return "110105" + new SimpleDateFormat("yyyyMMdd", Locale.US).format(birth.getTime()) + "0021";
  }

  private static String repeat(char c, int n) {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < n; i++) {
      sb.append(c);
    }
    return sb.toString();
  }
}
