/*
 * Function chosen by kind: kind 1 returns its String input unchanged, while kind 0 and every other
 * kind return a new empty ArrayList on each call, whatever the input.
 */
package ai.welratec.typeless2;

import java.util.ArrayList;
import java.util.function.Function;

public final class CollectionMapper implements Function {
    public final int kind;
    public CollectionMapper(int kind) { this.kind = kind; }

    @Override
    public final Object apply(Object value) {
        switch (this.kind) {
            case 0:
                Character ch = (Character)value;
                Object lock = PersonalLexicon.dbLock;
                return new ArrayList();
            case 1:
                return (String)value;
            default:
                String key = (String)value;
                return new ArrayList();
        }
    }
}
