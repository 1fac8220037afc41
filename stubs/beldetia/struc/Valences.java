// Part of the stand-in for the maker's toolkit (beldetia.struc): the valences that valenceCheck fits.
package beldetia.struc;

final class Valences {
    private Valences() {
    }

    /**
     * Allowed valences of an element with the given charge, in ascending order,
     * taken from the isoelectronic neutral element of the p block; null where no rule is known.
     */
    static int[] of(int atno, int charge) {
        int z = atno - charge;
        if (atno == 1) {
            return charge == 0 ? new int[] {1} : new int[] {0};
        }
        int row;
        if (atno >= 5 && atno <= 9) {
            row = 2;
        } else if (atno >= 13 && atno <= 17) {
            row = 3;
        } else if (atno >= 31 && atno <= 35) {
            row = 4;
        } else if (atno >= 49 && atno <= 53) {
            row = 5;
        } else {
            return null;
        }
        int first = new int[] {0, 0, 5, 13, 31, 49}[row];
        int group = z - first + 13; // 13..17 for the p block of that row
        if (charge == 0 || z >= first && z <= first + 4) {
            switch (group) {
            case 12:
                return new int[] {2};
            case 13:
                return new int[] {3};
            case 14:
                return new int[] {4};
            case 15:
                return row == 2 ? new int[] {3} : new int[] {3, 5};
            case 16:
                return row == 2 ? new int[] {2} : new int[] {2, 4, 6};
            case 17:
                return row == 2 ? new int[] {1} : new int[] {1, 3, 5, 7};
            default:
                break;
            }
        }
        return null;
    }
}
