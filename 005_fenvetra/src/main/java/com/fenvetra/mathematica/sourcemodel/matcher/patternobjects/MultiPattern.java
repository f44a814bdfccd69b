/*
 * Matches one expression against many alternative patterns at once and records every pattern that
 * matches, not just the first. The constructor indexes the arguments by the symbol head they
 * require, chaining holders per head in a map and keeping head-less ones in a separate chain.
 * matchPattern looks up the expression's head, tries that chain and then the head-less chain, each
 * try using cloned bindings tagged with the pattern's argument index. Successful tries go to the
 * matcher through addMultiPatternBinding.
 */
package com.fenvetra.mathematica.sourcemodel.matcher.patternobjects;

import com.fenvetra.mathematica.sourcemodel.matcher.Matcher;
import com.fenvetra.mexpr.MExpr;
import com.fenvetra.mexpr.MNormal;
import com.fenvetra.mexpr.MSymbol;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * MultiPattern.
 */
public class MultiPattern extends MExprPattern {
    public MultiPattern(Matcher m, MExpr expr) throws PatternCreateException {
        fPattern = expr;
        fPatternMap = new HashMap();
        fNonHashedPatterns = null;
        fMatcher = m;
        fNumberNonHashedPatterns = 0;

        if (expr.length() < 1) {
            throw new PatternCreateException(expr, "MultiPattern takes at least one argument");
        }

        //  brute force process all subpatterns
        int max = 0;
        MExpr ei;
        // Arguments are walked from last to first and each holder is pushed onto the front of its
        // chain, so every chain ends up in argument order. The stored index is zero-based:
        // argument i gets i - 1.
        for (int i = expr.length(); i > 0; i--) {
            ei = expr.part(i);
            try {
                HeadList heads = getHeads(ei);
                for (int j = 0; j < heads.size(); j++) {
                    HeadHolder headHolder = heads.get(j);
                    MExpr headPatt = m.processPattern(headHolder.getPattern());
                    MultiPatternHolder holder = new MultiPatternHolder(headPatt, i - 1, headHolder.getPattern());

                    String head = headHolder.getHead();
                    if (head == null) {
                        holder.setNext(fNonHashedPatterns);
                        fNonHashedPatterns = holder;
                        fNumberNonHashedPatterns++;
                    } else {
                        MultiPatternHolder prev = (MultiPatternHolder) fPatternMap.get(head);
                        holder.setNext(prev);
                        fPatternMap.put(head, holder);
                    }
                    int len = holder.getLength();
                    if (len > max) {
                        max = len;
                    }
                }
            } catch (PatternCreateException c) {
                continue;
            }
        }
    }

    void printStats(int maxLen) {
        Iterator iter = fPatternMap.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry ent = (Map.Entry) iter.next();
            String key = (String) ent.getKey();
            MultiPatternHolder value = (MultiPatternHolder) ent.getValue();
        }
    }

    /**
     * Collects the (head, pattern) pairs for one argument. A null head means the pattern is not
     * tied to a symbol head and is tried against every expression.
     */
    class HeadList {
        List fList;
        boolean fHaveNull;
        HeadList() {
            fList = new ArrayList();
            fHaveNull = false;
        }
        void add(String head, MExpr expr) {
            fList.add(new HeadHolder(head, expr));
        }
        void add(MExpr expr) {
            if (fHaveNull) return;
            fList.add(new HeadHolder(expr));
        }
        void addForce(MExpr expr) {
            fList.add(new HeadHolder(expr));
        }
        int size() {return fList.size();}
        HeadHolder get(int i) {return (HeadHolder) fList.get(i);}
    }

    class HeadHolder {
        String fHead;
        MExpr fPattern;

        HeadHolder(String head, MExpr pattern) {
            fHead = head;
            fPattern = pattern;
        }

        HeadHolder(MExpr pattern) {
            this(null, pattern);
        }

        String getHead() { return fHead; }
        MExpr getPattern() { return fPattern; }
    }

    /**
     * If no head can be found, the partial list is discarded and the whole pattern is filed once
     * under the null head.
     */
    HeadList getHeads(MExpr patt) {
        HeadList headList = new HeadList();
        if (!getHeadsAlternatives(headList, patt)) {
            headList = new HeadList();
            headList.add(patt);	//  cant find head
        }
        return headList;
    }

    boolean getHeadsAlternatives(HeadList headList, MExpr patt) {
        MExpr h = patt.head();
        int len = patt.length();

        // Top-level Alternatives are indexed branch by branch, with each branch as its own stored
        // pattern. For f[_] | g[_], f[_] is filed under f and g[_] under g. A branch with no head
        // is force-added as head-less.
        if (h.sameQ(MExpr.ALTERNATIVESexpr) && len > 0) {
            for (int i = 1; i <= len; i++) {
                if (!getHeadsImpl(headList, patt.part(i), patt.part(i))) {
                    headList.addForce(patt.part(i));
                }
            }
            return true;
        }
        return getHeadsImpl(headList, patt, patt);
    }

    /**
     * Peels Pattern, HoldPattern, Paren and one-argument Condition wrappers to reach the
     * expression whose head decides the indexing.
     */
    MExpr stripPatterns(MExpr ei) {
        MExpr h = ei.head();
        int len = ei.length();

        //  pattern
        if (h.sameQ(MExpr.PATTERNexpr) && len == 2) {
            return stripPatterns(ei.part(2));
        }
        //  HoldPattern
        if (h.sameQ(PatternFactory.fHoldPattern) && len == 1) {
            return stripPatterns(ei.part(1));
        }
        //  Paren
        if (h.sameQ(MExpr.PARENexpr) && len == 1) {
            return stripPatterns(ei.part(1));
        }
        //  condition
        if (h.sameQ(MExpr.CONDITIONexpr) && len == 1) {
            return stripPatterns(ei.part(1));
        }

        return ei;
    }

    /**
     * Returns true when patt is fully recorded in headList and false when the caller must fall
     * back to a head-less entry. Nested Alternatives keep fullPatt, the enclosing branch, as the
     * pattern stored under each head.
     */
    boolean getHeadsImpl(HeadList headList, MExpr patt, MExpr fullPatt) {
        patt = stripPatterns(patt);

        if (!(patt instanceof MNormal)) {
            return false;
        }

        MExpr h = patt.head();
        int len = patt.length();

        if (h.sameQ(MExpr.ALTERNATIVESexpr) && len > 0) {
            for (int i = 1; i <= len; i++) {
                if (!getHeadsImpl(headList, patt.part(i), fullPatt)) {
                    headList.add(fullPatt);
                }
            }
            return true;
        }

        if (PatternFactory.isPatternObject(patt)) {
            return false;
        }

        h = stripPatterns(h);
        MExpr hTest = stripPatterns(h.head());
        len = h.length();

        // A head that is itself an Alternatives, as in (f|g)[x_], files the same full pattern
        // under each symbol alternative.
        if (hTest.sameQ(MExpr.ALTERNATIVESexpr)) {
            for (int i = 1; i <= len; i++) {
                if (!addHead(headList, h.part(i), fullPatt)) {
                    headList.add(fullPatt);
                }
            }
            return true;
        }

        return addHead(headList, h, fullPatt);
    }

    boolean addHead(HeadList headList, MExpr e, MExpr patt) {
        if (e instanceof MSymbol) {
            headList.add(e.toString(), patt);
            return true;
        }
        return false;
    }

    /**
     * Looks through Paren wrappers. Atoms and normal expressions with a non-symbol head give null,
     * which finds no chain in the map, so only the head-less patterns are tried.
     */
    String getHead(MExpr e) {
        if (!(e instanceof MNormal)) {
            return null;
        }
        MExpr h = e.head();

        //  Paren
        if (h.sameQ(MExpr.PARENexpr) && e.length() == 1) {
            return getHead(e.part(1));
        }

        if(h instanceof MSymbol) return h.toString();
        return null;
    }

    public MExpr matchPattern(MExpr expr, PatternBindings bindings) {
        boolean match = false;
        String head = getHead(expr);

        // Both chains are tried and every matching pattern counts, so the result is non-null
        // whenever any pattern in either chain matched.
        if (matchSinglePattern(expr, bindings, (MultiPatternHolder) fPatternMap.get(head))) {
            match = true;
        }
        if (matchSinglePattern(expr, bindings, fNonHashedPatterns)) {
            match = true;
        }
        return match ? expr : null;
    }

    boolean matchSinglePattern(MExpr expr, PatternBindings bindings, MultiPatternHolder holder) {
        boolean match = false;
        if (holder==null) return match;

        while (holder != null) {
            MExpr patt = holder.fPattern;
            // Each try starts from its own clone of the incoming bindings, tagged with the
            // pattern's argument index, so tries don't see each other's bindings. A match counts
            // only if the collected conditions also hold.
            PatternBindings newBindings = bindings.cloneBindings(holder.fIndex);
            MExpr res = fMatcher.matchRecursive(expr, patt, newBindings);

            if (res != null && fMatcher.testConditions()) {
                match = true;
                fMatcher.addMultiPatternBinding(newBindings);
            }
            // The matcher state is cleared after every try, matched or not, so the next pattern
            // starts afresh.
            fMatcher.clearMatch();

            holder = holder.getNext();
        }

        return match;
    }

    public String toString() {
        return "<MultiPattern| " + fPattern + "|" + fNumberNonHashedPatterns + ">";
    }

    /**
     * One node in a chain of patterns sharing a head; fLen is the number of nodes from this one to
     * the end of the chain.
     */
    class MultiPatternHolder {
        MExpr fPattern;
        MExpr fOrigPattern;
        int fIndex;
        int fLen;
        MultiPatternHolder fNext;

        MultiPatternHolder(MExpr patt, int ind, MExpr origPatt) {
            fPattern = patt;
            fOrigPattern = origPatt;
            fIndex = ind;
            fNext = null;
            fLen = 1;
        }

        /**
         * Linking a node recomputes its length from the rest of the chain, which stays correct
         * because nodes are only ever pushed onto the front.
         */
        void setNext(MultiPatternHolder p) {
            fNext = p;
            if (p != null) {
                fLen = p.getLength() + 1;
            }
        }

        MultiPatternHolder getNext() {
            return fNext;
        }
        int getLength() {
            return fLen;
        }

        public String toString() {
            StringBuffer buff = new StringBuffer();
            MultiPatternHolder next=this;
            while (next != null) {
                buff.append(next.fOrigPattern.toString());
                buff.append("\n");
                next = next.getNext();
            }
            return buff.toString();
        }

        void print() {
            System.out.println(this);
            if (fNext!=null) fNext.print();
        }
    }

    //  extra data
    Matcher fMatcher;
    MExpr fPattern;
    Map fPatternMap;
    MultiPatternHolder fNonHashedPatterns;
    int fNumberNonHashedPatterns;
}
