// Stand-in for org.ardverk.collection.StringKeyAnalyzer (stubs/): commons-collections4's trie
// analyses the String keys itself, so CHAR only names the choice.
package org.ardverk.collection;

public class StringKeyAnalyzer {
    public static final StringKeyAnalyzer CHAR = new StringKeyAnalyzer();
}
