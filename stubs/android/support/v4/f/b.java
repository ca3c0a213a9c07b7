// Stands for android.support.v4.util.ArraySet under the renamed name the app's code was written
// against; no served package has that name. ArraySet is final, so this set hands every call on to
// one it holds.
package android.support.v4.f;

import android.support.v4.util.ArraySet;

import java.util.AbstractSet;
import java.util.Iterator;

public class b<T> extends AbstractSet<T> {
    private final ArraySet<T> set = new ArraySet<>();

    @Override
    public boolean add(T t) {
        return set.add(t);
    }

    @Override
    public boolean contains(Object o) {
        return set.contains(o);
    }

    @Override
    public boolean remove(Object o) {
        return set.remove(o);
    }

    @Override
    public void clear() {
        set.clear();
    }

    @Override
    public int size() {
        return set.size();
    }

    @Override
    public Iterator<T> iterator() {
        return set.iterator();
    }
}
