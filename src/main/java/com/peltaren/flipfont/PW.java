/*
 * Builds a character array from the fixed code table. A seed that is a multiple of 96 keeps the
 * entries at even positions, and any other seed keeps those at odd positions. The kept characters
 * are returned in reverse order.
 */
package com.peltaren.flipfont;

public class PW
{
    // Password characters interleaved with filler entries, stored in reverse order
    private static int[] seedCodes = {'P', 'L', 'A', 'C', 'E', 'H', 'O', 'L', 'D', 'E', 'R', '_', 'S', 'E', 'C', 'R', 'E', 'T'};
    public static char[] pw(int seed)
    {
        char[] selectedCodes = new char[seedCodes.length / 2];
        int seedRemainder = seed % 96;
        boolean firstLetterIsSelected;
        if (seedRemainder == 0)
        {
            firstLetterIsSelected = true;
        }
        else
        {
            firstLetterIsSelected = false;
        }

        int j = 0;
        // The flag flips on every index, so with 18 codes seed 192 keeps indices 0, 2, ..., 16 and
        // seed 5 keeps 1, 3, ..., 17. Either way nine characters fill selectedCodes, which only
        // fits when the table length is even.
        for (int i = 0; i < seedCodes.length; i += 1, firstLetterIsSelected = !firstLetterIsSelected)
        {
            if (firstLetterIsSelected)
            {
                selectedCodes[j] = (char) seedCodes[i];
                j += 1;
            }
        }

        char[] reversedCodes = new char[selectedCodes.length];
        for (j = 0; j < selectedCodes.length; j += 1)
        {
            reversedCodes[j] = selectedCodes[selectedCodes.length - (j + 1)];
        }

        return reversedCodes;
    }
}
