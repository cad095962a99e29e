/*
 * Turns a string of decimal digits into characters, reading it from the end and storing each
 * character in its own array slot.
 */
package com.solsarix.driver;

import java.util.Arrays;

public class Test {

            int previousAsscii = -1;
        // reverses the input and reads it as two-digit char codes, or three-digit ones starting with 1
        static String decode (String encoded)
        {
            // Reversing first means the last digit of the input starts the first code.
            StringBuilder builder = new StringBuilder(encoded);
             String s=builder.reverse().toString();
            int length = s.length();
            int strIndex = 0;
            String[] strArray = new String[length];
            int firstAssciCode=-1;
            int secondAssciCode=-1;
            boolean threeDigits = false;
            // Each character must be a digit, or Integer.valueOf throws NumberFormatException.
            // Example: input "56" reverses to "65", which becomes the two-digit code 65 in slot 0.
            for (int i = 0; i < length; i++) {
                int assciiCode = Integer.valueOf(s.substring(i, i+1));
              // In a three-digit group, the second digit is held first, and the third completes
              // the code from all three.
              if(threeDigits)
              {
                  if(secondAssciCode==-1)
                  {
                      secondAssciCode=assciiCode;
                  }

                  else
                  {
                      int ascciCode =Integer.valueOf(String.valueOf(firstAssciCode)+String.valueOf(secondAssciCode)+String.valueOf(assciiCode));
                      strArray[strIndex] = Character.toString((char)ascciCode);
                      strIndex++;
                      threeDigits=false;
                      firstAssciCode=-1;
                      secondAssciCode=-1;
                  }
              }
              else if(firstAssciCode==-1)
              {
                  // A leading 1 marks a three-digit code, so a group starting with 1 waits for two
                  // more digits.
                  if(assciiCode==1)
                  {
                      threeDigits=true;
                      firstAssciCode=assciiCode;
                  }
                  else
                  {
                      firstAssciCode=assciiCode;
                  }


              }
              else
              {
                  // Any other leading digit pairs with the next digit to form a two-digit code;
                  // the state is then reset for the next group.
                  int ascciCode =Integer.valueOf(String.valueOf(firstAssciCode)+String.valueOf(assciiCode));
                  strArray[strIndex] = Character.toString((char)ascciCode);
                  strIndex++;
                  firstAssciCode=-1;
              }
            }
            // The array has one slot per input digit, so unused slots print as null, and digits
            // left over at the end produce no character.
            return Arrays.toString(strArray);
        }

}
