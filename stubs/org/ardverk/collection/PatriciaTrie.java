// Stand-in for org.ardverk.collection.PatriciaTrie (stubs/): the members the app calls, handing
// on to commons-collections4's PatriciaTrie, which keys on Strings.
package org.ardverk.collection;

import java.util.SortedMap;

public class PatriciaTrie<K, V> {
    private final org.apache.commons.collections4.trie.PatriciaTrie<V> mTrie =
            new org.apache.commons.collections4.trie.PatriciaTrie<V>();

    public PatriciaTrie(StringKeyAnalyzer keyAnalyzer) {
    }

    public V get(Object key) {
        return mTrie.get(key);
    }

    public V put(K key, V value) {
        return mTrie.put((String) key, value);
    }

    @SuppressWarnings("unchecked")
    public SortedMap<K, V> prefixMap(K prefix) {
        return (SortedMap<K, V>) mTrie.prefixMap((String) prefix);
    }
}
