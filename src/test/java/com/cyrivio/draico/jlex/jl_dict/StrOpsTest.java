package com.cyrivio.draico.jlex.jl_dict;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/** The tag cleaning that indexing applies to each translation line, and the mixed headword test of the article pages. */
public class StrOpsTest {

    @Test(timeout = 10000)
    public void tagCleaningEndsOnTagsThatAreNotClosed() {
        assertEquals("cat pet", StrOps.cleanStringFromTags("cat [p]pet"));
        assertEquals("cat [lang dot=para", StrOps.cleanStringFromTags("cat [lang dot=para"));
        assertEquals("cat [ pet", StrOps.cleanStringFromTags("cat [ pet"));
    }

    @Test
    public void bracketsInTheWrongOrderMakeNoMixedHeadword() {
        assertFalse(StrOps.isMixed("う】ざく【"));
    }
}
