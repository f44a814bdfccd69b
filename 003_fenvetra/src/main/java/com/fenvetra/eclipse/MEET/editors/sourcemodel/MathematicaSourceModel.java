/*
 * Keeps a parsed model of a source buffer. It registers as the buffer's change listener, keeps a
 * token list and an MExpr tree built from those tokens, and answers position, symbol, comment,
 * root-expression and local-variable queries over them. In incremental mode the start and end
 * values of MExpr nodes are indices into tokens_, so every position query maps through tokens_ and
 * then through fixOffset, which shifts by change events queued with addDocumentEvent but not yet
 * lexed. A buffer change is handled in one of three ways: the changed region is relexed, the whole
 * text is relexed while reusing tokens that still match, or the text is fully reparsed. setRoot
 * then clears the derived caches before listeners are notified, and these caches are rebuilt
 * lazily on the next request.
 */
package com.fenvetra.eclipse.MEET.editors.sourcemodel;

import antlr.Token;
import antlr.TokenStreamException;

import com.fenvetra.eclipse.MEET.MEETPlugin;
import com.fenvetra.eclipse.MEET.editors.sourcemodel.variables.LocalVariable;
import com.fenvetra.eclipse.MEET.editors.sourcemodel.variables.LocalVariableDeclaration;
import com.fenvetra.eclipse.MEET.editors.sourcemodel.variables.LocalVariableMap;
import com.fenvetra.eclipse.MEET.editors.sourcemodel.variables.LocalVariableTester;
import com.fenvetra.eclipse.MEET.editors.sourcemodel.variables.VariableData;
import com.fenvetra.mexpr.IMExprToken;
import com.fenvetra.mexpr.MExpr;
import com.fenvetra.mexpr.MInteger;
import com.fenvetra.mexpr.MNormal;
import com.fenvetra.mexpr.MOperator;
import com.fenvetra.mexpr.MReal;
import com.fenvetra.mexpr.MString;
import com.fenvetra.mexpr.MSymbol;
import com.fenvetra.mexpr.MTypeset;
import com.fenvetra.mexpr.language.ScopedVariable;
import com.fenvetra.mexpr.language.ScopingVisitor;
import com.fenvetra.mexpr.visitors.MExprVisitor;
import com.fenvetra.mexprparser.ErrorListener;
import com.fenvetra.mexprparser.MExprANTLRLexer;
import com.fenvetra.mexprparser.MExprANTLRParser;
import com.fenvetra.mexprparser.MExprParser;
import com.fenvetra.mexprparser.MExprParserUtilities;
import com.fenvetra.mexprparser.MExprTokenStream;
import com.fenvetra.mexprparser.TokenStreamToListAdapter;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IStatus;

public class MathematicaSourceModel implements SourceBufferChangeEventListener {
  /**
   * Shared symbol that unregisterVariable compares scoping heads against, so variables of this
   * construct are never reported as unused.
   */
  static MExpr BlockExpr = new MSymbol("Block");
  /**
   * Parsed tree. It is null if a parse failed. After parseFromList it always has the Package head;
   * in incremental mode its nodes hold token indices rather than character offsets.
   */
  MExpr root;
  /**
   * Lazily filled by getAllSymbols and cleared by resetCaches, so it always reflects the current
   * root.
   */
  Set /*<String>*/ symbols_;
  /**
   * Sorted VariableData list built by updateLocalVariables and patched in place by
   * updateLocalVariableList; resetCaches leaves it, but the nulled map forces a rebuild.
   */
  List localVariables_ = null;
  // Map of token index -> LocalVariableTester for that token
  HashMap localVariablesMap_;
  /**
   * Token index to the head name of the scoping construct recorded at that token; checkVars
   * compares it with the current token text to notice a renamed construct.
   */
  HashMap /*<String>*/ localVariableConstructNameMap_;
  /**
   * Token index to VariableError. Created only once a variable is found unused, so it may stay
   * null; getVariableErrors then returns an empty list.
   */
  HashMap /*<Integer, VariableError>*/ unusedVariableMap_;
  /**
   * Replaced by a fresh list at the start of each parseFromList, so it only holds errors from the
   * latest parse.
   */
  List errors_ = new ArrayList();
  /**
   * Buffer change events queued by addDocumentEvent and not yet lexed; fixOffset shifts positions
   * through them and incrementalLex consumes them. It is null until initializeEventList runs.
   */
  LinkedList eventList_;
  private SourceBuffer outputBuffer_;
  /**
   * Single-element list holding the Package view of root, built by getPackage and cleared on every
   * setRoot.
   */
  private List packagesCache_;
  /**
   * MExpr to Expression lookup built on first getExpression call and dropped by resetCaches.
   */
  private Map ExpressionMExprCache_;

  // to incrementally lex or not to incrementally lex, that is the question
  private boolean fIncrementalLexing = false;

  // set to true if the incremental lex found no difference and no reparse was
  // needed
  private boolean incrLexStopped;

  // set to true if we reparsed
  private boolean incrReparse;

  // enables debug output
  private boolean DEBUG = false;

  /**
   * Besides switching modes, this resets the status flags so getIncrLexStopped reports true and
   * getIncrReparse false until the next incrementalLex runs.
   */
  public void setIncrementalLexing(boolean incrementalLex) {
    fIncrementalLexing = incrementalLex;
    incrLexStopped = true;
    incrReparse = false;
  }

  public void setDebug(boolean value) {
    DEBUG = value;
  }

  /**
   * Returns null while outputBuffer_ is unset, which includes the time during construction because
   * the buffer is assigned only after the first parse.
   */
  public String getText(int pos, int len) {
    if (outputBuffer_ != null) {
      return outputBuffer_.get(pos, len);
    }
    return null;
  }

  /**
   * Returns -1 under the same condition as getText, when no buffer has been attached yet.
   */
  public int getLineOfOffset(int offset) {
    if (outputBuffer_ != null) {
      return outputBuffer_.getLineOfOffset(offset);
    }
    return -1;
  }

  /**
   * Leaves tokens_, eventList_ and the buffer null; only the null-guarded methods such as getText,
   * getAllComments and forceReparse are usable until a subclass fills them.
   */
  protected MathematicaSourceModel() {}

  public MathematicaSourceModel(SourceBuffer buffer) {
    // Incremental mode is the default, so node positions are token indices unless the two-argument
    // constructor is used.
    this(buffer, true);
  }

  public MathematicaSourceModel(SourceBuffer buffer, boolean incremental) {
    // incremental_ must be set first because the choice of parser and every position method depend
    // on it. The listener is registered before parsing, while outputBuffer_ is assigned and the
    // event list created only afterwards.
    incremental_ = incremental;
    buffer.addChangeEventListener(this);
    tokens_ = instantiateTokenList(buffer);

    if (incremental_) {
      root = parseContentsIncremental(buffer, tokens_);
    } else {
      root = parseContents(buffer);
    }
    outputBuffer_ = buffer;
    initializeEventList();
  }

  private List instantiateTokenList(SourceBuffer buffer) {
    // Always starts empty with capacity of one slot per ten characters; only the incremental path
    // fills it, so in non-incremental mode tokens_ stays empty.
    return new ArrayList(buffer.getLength() / 10);
  }

  public Expression getRootExpressionForOffset(int offset) {
    // Linear scan over root expressions with inclusive ranges; the first one containing offset
    // wins, and an offset in a gap between roots yields null.
    Expression retValue = null;
    List roots = getAllRootExpressions();
    for (Iterator iter = roots.iterator(); iter.hasNext();) {
      Expression currExpr = (Expression) iter.next();
      int[] range = currExpr.getSourceRange();
      if (range[0] <= offset) {
        if (range[1] >= offset) {
          retValue = currExpr;
          break;
        }
      }
    }

    return retValue;
  }

  public Expression getExpressionForOffset(int offset) {
    Expression currElement = getRootExpressionForOffset(offset);

    if (currElement != null) {
      // Descends to the innermost part whose inclusive range contains offset. The first pass
      // checks part 0 (the head), but after descending i is set to 0 and then incremented, so
      // deeper levels restart at part 1.
      for (int i = 0; i <= currElement.length(); i++) {
        Expression temp = currElement.part(i);
        int[] sourceRange = temp.getSourceRange();
        if ((sourceRange[0] <= offset) && (offset <= sourceRange[1])) {
          currElement = temp;
          i = 0;
        }
      }

      return currElement;
    } else {
      return currElement;
    }
  }

  /**
   * Returns the innermost expression at the given offset, stopping at the
   * first subexpression that is not a normal expression.
   */
  public Expression getExpressionForOffsetCorrect(int offset) {
    // Unlike getExpressionForOffset, the restart value is -1, so after each descent the scan
    // resumes at part 0; descent ends at the first non-normal part containing offset.
    Expression currElement = getRootExpressionForOffset(offset);

    if (currElement != null) {
      for (int i = 0; i <= currElement.length(); i++) {
        Expression temp = currElement.part(i);
        int[] sourceRange = temp.getSourceRange();
        if ((sourceRange[0] <= offset) && (offset <= sourceRange[1])) {
          // We're not looking at a normal expression
          if (temp.normalQ() == false) {
            return temp;
          }

          currElement = temp;
          // Setting -1 lets the loop increment bring i back to 0, so the head of the new current
          // element is checked again.
          i = -1;
        }
      }

      return currElement;
    } else {
      return currElement;
    }
  }

  public List getSymbolPositions(final String symbol) {
    // Returns start/end pairs for each occurrence of the symbol name in the tree, mapped through
    // the token list; an empty name returns the empty list at once.
    long currTime = System.currentTimeMillis();

    final List positions = new ArrayList();
    if (symbol.length() == 0) {
      return positions;
    }

    if (root != null) {
      root.accept(new AbstractASTVisitor() {
        // Returning true lets the visitor reach nested parts, so symbols at any depth are matched.
        public boolean visit(MNormal e) {
          return true;
        }

        public void visit(MSymbol e) {
          if (e.symbolName().equals(symbol)) {
            positions.add(new int[] {
                startPositionFromTokenIndex(e), endPositionFromTokenIndex(e)
            });
          }
        }
      });
    }
    return positions;
  }

  public Set getAllSymbols() {
    // Built once per root; the returned set is the cache itself, so callers share it until the
    // next setRoot.
    if (symbols_ == null) {
      final HashSet tempAllSymbols = new HashSet();

      if (root != null) {
        root.accept(new AbstractASTVisitor() {
          public boolean visit(MNormal e) {
            return true;
          }

          public void visit(MSymbol e) {
            tempAllSymbols.add(e.symbolName());

          }
        });
      }

      symbols_ = tempAllSymbols;
    }

    return symbols_;
  }

  public List getAllSetDelayed() {
    // Collects only symbol nodes that are the identical object MExpr.SETDELAYEDexpr (compared with
    // ==), adding its name once per such node.
    final List setDelayedList = new ArrayList();

    if (root != null) {
      root.accept(new AbstractASTVisitor() {
        public boolean visit(MNormal e) {
          return true;
        }

        public void visit(MSymbol e) {
          if (e == MExpr.SETDELAYEDexpr) {
            setDelayedList.add(e.symbolName());
          }
        }
      });
    }

    return setDelayedList;
  }

  public List getRootExpressionsWith(ModelElementPredicate pred) {
    // Only top-level expressions are tested; nested parts are not examined, unlike
    // getAllExpressionsWith.
    List retValue = new ArrayList();
    List temp = getAllRootExpressions();

    for (Iterator iter = temp.iterator(); iter.hasNext();) {
      Expression currExpr = (Expression) iter.next();
      if (currExpr.isA(pred)) {
        retValue.add(currExpr);
      }
    }

    return retValue;
  }

  public List getAllExpressionsWith(ModelElementPredicate pred) {
    List retValue = new ArrayList();
    List temp = getAllRootExpressions();

    for (Iterator iter = temp.iterator(); iter.hasNext();) {
      Expression currExpr = (Expression) iter.next();
      recursiveGetAllExpressionsForPredicate(retValue, currExpr, pred);
    }

    return retValue;
  }

  private void recursiveGetAllExpressionsForPredicate(List retValue,
      Expression currExpr, ModelElementPredicate pred) {
    // Pre-order walk: the node is tested before its parts, and only parts 1 to length are visited,
    // so heads (part 0) are never tested on their own.
    if (currExpr.isA(pred)) {
      retValue.add(currExpr);
    }
    int length = currExpr.length();

    if (length > 0) {
      for (int i = 1; i <= length; i++) {
        recursiveGetAllExpressionsForPredicate(retValue, currExpr.part(i), pred);
      }
    }

    return;
  }

  public Object foldAllExpressions(ModelElementFoldFunction func) {
    // Starts the fold from a new empty ArrayList, so func can use the accumulator as a list.
    return foldAllExpressions(new ArrayList(), func);
  }

  public Object foldAllExpressions(Object startValue,
      ModelElementFoldFunction func) {
    List temp = getAllRootExpressions();
    Object retValue = startValue;

    for (Iterator iter = temp.iterator(); iter.hasNext();) {
      Expression currExpr = (Expression) iter.next();
      retValue = recursiveFoldAllExpressionsForPredicate(retValue, currExpr,
          func);
    }

    return retValue;
  }

  private Object recursiveFoldAllExpressionsForPredicate(Object intermediate,
      Expression currExpr, ModelElementFoldFunction pred) {
    // Threads the accumulator through a pre-order walk over parts 1 to length. For f[x, y] the
    // result is func(func(func(start, f[x,y]), x), y); heads are not passed to func.
    int length = currExpr.length();
    Object retValue = pred.evaluate(intermediate, currExpr);

    if (length > 0) {
      for (int i = 1; i <= length; i++) {
        retValue = recursiveFoldAllExpressionsForPredicate(retValue,
            currExpr.part(i), pred);
      }
    }

    return retValue;
  }

  public List getAllComments() {
    // Only the cache check is locked; the list is built and stored outside the lock, so two
    // threads may each build one, and the last assignment wins.
    synchronized (this) {
      if (commentsCache_ != null) {
        return commentsCache_;
      }
    }

    List tempComments = new ArrayList();
    IMExprToken lastToken = null;
    if ( tokens_ != null ) {
      for (Iterator iter = tokens_.iterator(); iter.hasNext();) {
        IMExprToken tok = (IMExprToken) iter.next();
        int type = tok.getType();
        // Tokens of type 140 become Comment objects, each given the token just before it; with an
        // empty tokens_ (non-incremental mode) the result is empty.
        if (type == 140) {
          tempComments.add(new Comment(tok, this, lastToken));
        }
        lastToken = tok;
      }
    }
    commentsCache_ = tempComments;
    return tempComments;
  }

  public List getAllRootExpressions() {
    // The returned list is the cached instance and stays valid until setRoot clears it.
    synchronized (this) {
      if (rootExpressionCache_ != null) {
        return rootExpressionCache_;
      }
    }

    final List retValue = new ArrayList();

    if (root != null) {
      root.accept(new MExprVisitor() {
        // Stays true only until the first root is added, so an atom found after any normal
        // expression or root is ignored.
        private boolean singleExpression = true;

        public boolean visit(MNormal e) {
          singleExpression = false;
          // A Package root contributes each element as a separate root expression; any other
          // normal root becomes one root. Returning false keeps nested parts from reaching this
          // visitor.
          if (e.head().equals(MExpr.PACKAGEexpr)) {
            for (int i = 0; i < e.length(); i++) {
              MExpr currAST = e.getElem(i);
              addRootExpression(currAST);
            }
            return false;
          } else {
            addRootExpression(e);
            return false;
          }
        }

        public void visit(MString e) {
          if (singleExpression) {
            addRootExpression(e);
          }
        }

        public void visit(MInteger e) {
          if (singleExpression) {
            addRootExpression(e);
          }
        }

        public void visit(MReal e) {
          if (singleExpression) {
            addRootExpression(e);
          }
        }

        public void visit(MTypeset e) {
          if (singleExpression) {
            addRootExpression(e);
          }
        }

        public void visit(MSymbol e) {
          if (singleExpression) {
            addRootExpression(e);
          }
        }

        // Each root is wrapped with a null parent, which marks it as a top-level Expression.
        private void addRootExpression(MExpr e) {
          singleExpression = false;
          retValue.add(new Expression(null, e, MathematicaSourceModel.this));
        }
      });
    }
    rootExpressionCache_ = retValue;
    return retValue;
  }

  int positionStart(MExpr expr) {
    // Requires the node's start to be a token index, as in incremental mode; the character
    // position comes from that token.
    return ((IMExprToken) tokens_.get(expr.getCharStart())).getCharStart();
  }

  int positionEnd(MExpr expr) {
    return ((IMExprToken) tokens_.get(expr.getCharEnd())).getCharEnd();
  }

  int findRootExpressionAtPosition(int offset) {
    // A root that is not a Package, or an empty Package, always yields 1, the only candidate.
    if (root.head() != MExpr.PACKAGEexpr || root.length() == 0) {
      return 1;
    }

    // Binary search that returns the 1-based index of the root part containing offset; an offset
    // in a gap returns the earlier part. Example: parts k span [10k, 10k+5] for k=1..10; offset 73
    // tests pos 5, then pos 7 (70..75) and returns 7, while offset 67 finds part 6 ending at 65
    // before it and returns 6.
    int size = root.length();
    int min = 1;
    int max = size;
    int pos = max / 2;

    // see if it's in any of the expressions
    // expect size to be large (> 30) on average
    // binary search
    if (offset <= positionStart(root.part(1))) {
      // Offsets before the first part clamp to 1, and, below, offsets after the last part clamp to
      // size.
      return 1;
    }

    if (offset >= positionEnd(root.part(size))) {
      return size;
    }

    if (size == 1) {
      return 1;
    }

    // min and max bound the search; when the midpoint does not move, pos jumps to max so the
    // search cannot stall.
    while (min < max) {
      MExpr expr = root.part(pos);
      if (positionStart(expr) <= offset) {
        if (offset <= positionEnd(expr)) {
          return pos;
        }

        if (pos < size && offset < positionStart(root.part(pos + 1))) {
          return pos;
        }

        int oldpos = pos;
        pos = (max + pos) / 2;
        if (pos == oldpos) {
          pos = max;
        }
        min = oldpos;
      } else {
        // Offset lies before part pos; if the previous part already ended before offset, the
        // offset sits in the gap and belongs to pos - 1.
        if (pos > 0 && positionEnd(root.part(pos - 1)) < offset) {
          return pos - 1;
        }

        int oldpos = pos;
        pos = (pos + min) / 2;
        max = oldpos;
      }
    }

    // Reached only if the loop exits without a match; callers receive -1 and must not use it as a
    // part index.
    MEETPlugin.log(IStatus.ERROR, "Binary search error", null);
    return -1;
  }

  public void visitRootExpression(MExprVisitor visitor) {
    root.accept(visitor);
  }

  /**
   * Returns the start of the root part holding offset, or of the next part when offset falls in a
   * gap. Example: parts at [0..9] and [20..29], offset 15: the search returns 1, its end 9 is
   * below 15, so part 2 is used and 20 is returned.
   */
  public int getMinimumOffsetFromRoot(int offset) {
    if (root != null) {
      if (root.head() != MExpr.PACKAGEexpr) {
        return positionStart(root);
      } else {
        if (root.length() == 0) {
          return offset;
        }

        int start = findRootExpressionAtPosition(offset);

        // The search maps gaps to the earlier part, so this step moves to the following part.
        if (positionEnd(root.part(start)) < offset) {
          start++;
        }

        // Clamps when offset lies past the last part, so part(start) stays in range.
        if (start > root.length()) {
          start = root.length();
        }

        return positionStart(root.part(start));
      }
    }
    return offset;
  }

  /**
   * Returns the end of the root part found for offset; for a gap that is the earlier part, so with
   * parts at [0..9] and [20..29] and offset 15 the result is 9.
   */
  public int getMaximumOffsetFromRoot(int offset) {
    if (root != null) {
      if (root.head() != MExpr.PACKAGEexpr) {
        return positionEnd(root);
      } else {
        if (root.length() == 0) {
          return offset;
        }

        int end = findRootExpressionAtPosition(offset);

        return positionEnd(root.part(end));
      }
    } else {
      return offset;
    }
  }

  public void visitRootExpressionsBetween(MExprVisitor visitor, int minOffset,
      int maxOffset) {
    // A non-Package root is visited whole regardless of the offsets.
    if (root.head() != MExpr.PACKAGEexpr) {
      root.accept(visitor);
      return;
    }

    int start = 1;
    int end = root.length();

    // A negative minOffset means no lower bound: every part from 1 to length is visited, and
    // maxOffset is ignored.
    if (minOffset >= 0) {
      start = findRootExpressionAtPosition(minOffset);

      // As in getMinimumOffsetFromRoot, an offset in a gap moves the start to the following part.
      if (positionEnd(root.part(start)) < minOffset) {
        start++;
      }

      end = findRootExpressionAtPosition(maxOffset);
    }

    MExpr rootExtra = root;
    int len = rootExtra.length();
    // Guards the loop bound so part(i) never goes beyond the last element.
    if (end > len) {
      end = len;
    }

    for (int i = start; i <= end; i++) {
      MExpr currExpr = rootExtra.part(i);
      currExpr.accept(visitor);
    }
  }

  public boolean isNullFile() {

    // A missing root counts as not null; only a successfully parsed, empty Package returns true.
    if (root == null) {
      return false;
    }

    if ((root.head() == MExpr.PACKAGEexpr) && (root.length() == 0)) {
      return true;
    }

    return false;
  }

  public boolean isPackage() {
    // Computed once per root; resetCaches sets the flag again so the next call searches the new
    // roots for a BeginPackage head after stripping compound expressions.
    if (recalculatePackageProperty_) {
      List beginPackageExprs = getRootExpressionsWithHead("BeginPackage");
      isPackage_ = beginPackageExprs != null && beginPackageExprs.size() > 0;
      recalculatePackageProperty_ = false;
    }

    return isPackage_;
  }

  public List getRootExpressionsWithHead(String head) {
    return getRootExpressionsWithHead(head, true);
  }

  public List getRootExpressionsWithHead(String head, boolean stripCE) {
    // Defaults aside, heads are compared by name through HeadPredicate.
    return getRootExpressionsWith(new HeadPredicate(head, stripCE));
  }

  public List getAllExpressionsWithHead(String head) {
    return getAllExpressionsWithHead(head, true);
  }

  public List getAllExpressionsWithHead(String head, boolean stripCE) {
    return getAllExpressionsWith(new HeadPredicate(head, stripCE));
  }

  /**
   * Matches an Expression by head name; with stripCE_ the compound wrapper is removed first, so a
   * root made of a compound expression matches by its inner head.
   */
  private class HeadPredicate extends AbstractExpressionPredicate {
    private String head_;
    private boolean stripCE_;

    public HeadPredicate(String head, boolean stripCE) {
      head_ = head;
      stripCE_ = stripCE;
    }

    protected boolean evaluateForExpression(Expression e) {
      if (stripCE_) {
        e = ModelElement.skipCompoundExpression(e);
      }

      return e.getHead().equals(head_);
    }

  }

  // to make the model act like a buffer
  public void set(String text) {
    // Does nothing before the buffer is attached at the end of construction.
    if (outputBuffer_ != null) {
      outputBuffer_.set(text);
    }
  }

  public String getContents() {
    // Requires an attached buffer; unlike getText there is no null check here.
    return outputBuffer_.get(0, outputBuffer_.getLength());
  }

  public List getPackage() {
    // A single Package spanning the whole root is cached per root; non-package files get the
    // shared immutable empty list.
    if (isPackage()) {
      if (packagesCache_ == null) {
        packagesCache_ = new ArrayList();
        packagesCache_.add(new Package(root, this));
      }

      return packagesCache_;
    } else {
      return Collections.EMPTY_LIST;
    }
  }

  /****************************************************************************
   * SourceModelChangeEventListener interface code
   ****************************************************************************/

  protected List listeners_ = new ArrayList();

  /**
   * Fixed at construction. When true, tokens_ is filled and node positions are token indices; when
   * false, node start and end values are returned as positions unchanged.
   */
  private boolean incremental_;

  public void addChangeEventListener(SourceModelChangeEventListener l) {
    listeners_.add(l);
  }

  // the tokens of the model
  private List tokens_;

  public void removeChangeEventListener(SourceModelChangeEventListener l) {
    listeners_.remove(l);
  }

  protected void fireEvent(ModelChangeEvent e) {
    // A listener that throws is logged and removed; later listeners still receive the event.
    for (int i = 0; i < listeners_.size(); i++) {
      SourceModelChangeEventListener currListener = (SourceModelChangeEventListener) listeners_
          .get(i);

      try {
        long startT = System.currentTimeMillis();
        currListener.modelChanged(e);
        long stopT = System.currentTimeMillis();
      } catch (Exception ex) {
        MEETPlugin.log(
            IStatus.ERROR,
            "Exception while delivering Event from SourceModel. Unregistering listener: "
                + currListener, ex);
        listeners_.remove(i);
        // Stepping back after removal keeps the next listener, now shifted into slot i, from being
        // skipped.
        i--;
      }
    }
  }

  public void forceReparse(boolean notifyListeners) {
    forceReparse(notifyListeners, false);
  }

  public void forceReparse(boolean notifyListeners, boolean dirty) {
    // Does nothing when tokens_ is empty, which is always the case in non-incremental mode.
    if ( tokens_ != null && tokens_.size() > 0 ) {
      ModelChangeEvent event = new ModelChangeEvent(this,0,outputBuffer_.getLength());
      // Pending edits are lexed first so the token list matches the buffer; if that lex already
      // reparsed, the parse below is skipped.
      if (eventsPending()) {
        incrementalLex(outputBuffer_, event, tokens_);
      }
  
      if (!event.getModelReparsed()) {
        setRoot(parseFromList(tokens_));
      }
  
      if ( notifyListeners && outputBuffer_ != null) {
        // Listeners get a fresh event covering the whole buffer, always marked reparsed and
        // carrying the dirty flag.
        event = new ModelChangeEvent(this, 0, outputBuffer_.getLength());
        event.setModelReparsed(true);
        event.setModelDirty(dirty);
        fireEvent(event);
      }
    }
  }

  public void bufferChanged(SourceBufferChangeEvent e) {
    // The model event starts with the bounds of the buffer change; incremental lexing may narrow
    // or move them.
    ModelChangeEvent modEvent = new ModelChangeEvent(this, e.getMinOffset(), e
        .getMaxLength());
    try {
      if (incremental_) {
        long startTime = System.currentTimeMillis();
        updateContentsIncremental(outputBuffer_, tokens_, modEvent, e);
        long endTime = System.currentTimeMillis();
      } else {
        setRoot(parseContents(outputBuffer_));
      }
    } catch (Exception ex) {
      // Exceptions are only logged, so listeners are notified even when the update failed and the
      // old root is kept.
      MEETPlugin.log(IStatus.ERROR, ex.getMessage(), ex);
    }

    fireEvent(modEvent);
  }

  protected void setRoot(MExpr newRoot) {
    // Caches are cleared before the new root is installed, so each cache is recomputed from the
    // new root when next requested.
    resetCaches();
    root = newRoot;
  }

  public MExpr getRoot() {
    return root;
  }

  /********************************************************************
   * Code to support caches. Used for any incremental information that
   * has to be computed from the source model.
   *********************************************************************/

  // cache containing all of the comments, if they've been created
  // this is created lazily
  private List commentsCache_;
  /**
   * All root expressions, created lazily by getAllRootExpressions.
   */
  private List rootExpressionCache_;

  /**
   * True means isPackage must search again; set by resetCaches, cleared once computed.
   */
  private boolean recalculatePackageProperty_ = true;
  private boolean isPackage_ = false;

  private void resetCaches() {
    // localVariables_ is not cleared; nulling localVariablesMap_ is what makes
    // updateLocalVariables rebuild it.
    commentsCache_ = null;
    rootExpressionCache_ = null;

    recalculatePackageProperty_ = true;
    packagesCache_ = null;
    localVariablesMap_ = null;
    unusedVariableMap_ = null;
    localVariableConstructNameMap_ = null;
    ExpressionMExprCache_ = null;
    symbols_ = null;
  }

  // shift the positions of all tokens from start on
  private void fixTokenPositions(int start, int fixLen, int fixIndex, List tokens) {
    // Applies the same character shift and index shift to each token from start to the end of the
    // list.
    for (int i = start; i < tokens.size(); i++) {
      IMExprToken token = (IMExprToken) tokens.get(i);
      token.fixTokenPosition(fixLen, fixIndex);
    }
  }

  // return the index of the token that ends the text
  private int getLexEndIndex(int index, int offset, List tokens) {
    // Scans from index for the first token starting at or after offset whose type is not 86, 97,
    // 98, 99 or 140; if none qualifies, the last token index is returned.
    for (int i = index; i < tokens.size(); i++) {
      IMExprToken token = (IMExprToken) tokens.get(i);
      int type = token.getType();
      if (token.getCharStart() >= offset && type != 86
          && type != 97
          && type != 98
          && type != 99
          && type != 140) {
        return i;
      }
    }

    return tokens.size() - 1;
  }

  // return the index of the first token after the line break preceding start
  private int getLexStartIndex(int start, List tokens, SourceBuffer outputBuffer) {
    // Walks back from the token before start to the nearest type-4 token and returns the index
    // after it. A type-4 token just before start counts only if its first character is a line
    // break; otherwise it is skipped and the search continues. With no such token the result is 0.
    int i = start - 1;
    if (i >= 0) {
      IMExprToken tok = (IMExprToken) tokens.get(i);
      if (tok.getType() == 4) {
        char ch = outputBuffer.getCharAt(tok.getCharStart());
        if (ch == '\n' || ch == '\r') {
          return i + 1;
        }
        i--;
      }
    }

    while (i >= 0) {
      if (((IMExprToken) tokens.get(i)).getType() == 4) {
        return i + 1;
      }
      i--;
    }

    return 0;
  }

  private boolean replaceElems(int start, int end, List tokens, List newTokens) {
    // Replaces tokens start..end inclusive with newTokens and returns true only when the counts
    // are equal. Example: replacing indices 5..7 with 2 tokens sets 5 and 6 and removes 7; the
    // list shrinks and false is returned.
    int lenReplace = (end - start) + 1;
    boolean insertQ = lenReplace < newTokens.size();
    boolean dropQ = lenReplace > newTokens.size();

    // replace the set of elements with elements from the next list
    int newPos = 0, pos = start;
    if (dropQ) {
      while (newPos < newTokens.size()) {
        tokens.set(pos, newTokens.get(newPos));
        pos++;
        newPos++;
      }
      tokens.subList(pos, end + 1).clear();
      return false;
    } else {
      while (pos <= end) {
        tokens.set(pos, newTokens.get(newPos));
        newPos++;
        pos++;
      }
      if (insertQ) {
        // Any new tokens beyond the replaced span are inserted right after it, shifting later
        // tokens up.
        List restTokens = newTokens.subList(newPos, newTokens.size());
        tokens.addAll(pos, restTokens);
        return false;
      }
    }

    return true;
  }

  // determine ranges of text according to all of the change events
  // conservative algorithm
  private int[] getTextFix(SourceBufferChangeEvent[] events) {
    // Merges all pending events into one conservative range. It starts from the last event and
    // walks back, widening start and adjusting end by the running size change. Example: insert 5
    // chars at 10, then delete 2 chars at 20: the last gives [20, 22, -2]; the first adds 5
    // (fixLen 3), lowers start to 10 and end to 19; result [10, 19, 3].
    SourceBufferChangeEvent event = events[events.length - 1];
    int start = event.getOffset();
    int end = start + event.getLength();
    int fixLen = event.getTextLength() - event.getLength();
    for (int i = events.length - 2; i >= 0; i--) {
      event = events[i];
      int fixLenT = event.getTextLength() - event.getLength();
      fixLen += fixLenT;
      int startT = event.getOffset();
      if (startT < start) {
        start = startT;
      }
      int endT = startT + event.getLength();
      end -= fixLen;
      if (end < endT) {
        end = endT;
      }
    }

    return new int[] {
        start, end, fixLen
    };
  }

  // the end index is inclusive
  int getEndNestingLevel(List tokens_, int startIndex, int endIndex,
      int nestingLevel) {
    // Adds one for types 82, 74, 78 and subtracts one for 83, 75, 79, never going below zero.
    // Example: from 0, types 82, 82, 83 give 1; a leading 83 leaves 0.
    for (int i = startIndex; i <= endIndex; i++) {
      int type = ((Token) tokens_.get(i)).getType();
      if (type == 82
          || type == 74
          || type == 78) {
        nestingLevel++;
      } else if (type == 83
          || type == 75
          || type == 79) {
        if (nestingLevel < 1) {
          nestingLevel = 0;
        } else {
          nestingLevel--;
        }
      }
    }

    return nestingLevel;
  }

  int getNextType(List tokens, int index, int type) {
    // Returns the index of the first token of the given type at or after index, or the last index
    // if there is none.
    for (int i = index; i < tokens.size(); i++) {
      Token tok = (Token) tokens.get(i);
      int toktype = tok.getType();
      if (toktype == type) {
        return i;
      }
    }

    return tokens.size() - 1;
  }

  // return false if lexing failed, true otherwise
  private boolean incrementalLex(SourceBuffer outputBuffer,
      ModelChangeEvent modEvent, List tokens) {
    // Stays true while each new token matches the type of the old token at the same index; any
    // mismatch, or running past the old list, forces a reparse at the end.
    boolean noreparse = true;

    incrLexStopped = false;// can be set back to true
    // before we return
    incrReparse = false;// can be set to true if we reparse

    long start = System.currentTimeMillis();
    Reader inp;
    SourceBufferChangeEvent[] events;

    synchronized (this) {
      // taking the pending events and resetting the list must be atomic
      inp = getSourceBufferReader(outputBuffer);
      events = getEventArray();
      initializeEventList();
    }

    // start and end are character offsets of the merged edit; fixLen is its total size change,
    // used below to predict where old tokens now lie.
    int[] vals = getTextFix(events);
    int startOffset = vals[0];
    int endOffset = vals[1];
    int fixLen = vals[2];

    // now scan tokens to find which ones to start at and which ones to finish at

    // find index where to start the recomputation
    int index = getTokenIndexForOffset(startOffset);

    // Relexing starts at a token after a type-4 token, so the lexer resumes at a token boundary
    // instead of inside a token.
    int startIndex = getLexStartIndex(index, tokens, outputBuffer);
    int endIndex = 0;

    // This finds the first tokens beyond the end of the ones we want to ensure
    // are correctly dealt with
    // Most of these are simply white space or comments
    endIndex = getLexEndIndex(index, endOffset, tokens);

    IMExprToken tok = (IMExprToken) tokens.get(startIndex);
    IMExprToken endToken = (IMExprToken) tokens.get(endIndex);

    // find out the nesting level of {,(,[ at the endToken
    int endNestingCount = getEndNestingLevel(tokens, startIndex, endIndex, 0);

    // Widens the relexed text back to the start of the first relexed token.
    if (tok.getCharStart() < startOffset) {
      startOffset = tok.getCharStart();
    }

    try {
      // The reader covers the whole current text, so skipping startOffset positions the lexer at
      // the first relexed token.
      inp.skip(startOffset);
    } catch (IOException e) {
      MEETPlugin.log(IStatus.ERROR, e.getMessage(), e);
      return false;
    }

    MExprANTLRLexer lexer = new MExprANTLRLexer(inp);
    lexer.setLexer(inp);
    // Makes new token positions absolute buffer offsets rather than offsets relative to the
    // skipped reader.
    lexer.setCharPosition(startOffset);

    MExprTokenStream tokStm = new MExprTokenStream(lexer, true, startIndex, 0);
    tokStm.setTokenWarnings(true);

    List newTokens = new ArrayList(200);
    int endTokenType = endToken.getType();
    // The old end token is expected at its old start plus the edit's size change; lexing stops
    // once a new token of the same type appears there.
    int endTokenOffset = endToken.getCharStart() + fixLen;
    boolean nestingMessed = false;

    try {
      boolean loop = true;
      index = startIndex;
      while (loop) {
        tok = (IMExprToken) tokStm.nextToken();
        int tokType = tok.getType();
        newTokens.add(tok);

        if (noreparse) {
          IMExprToken existingToken = null;
          // Each new token is compared with the old token at the same index, so a token whose type
          // changes triggers a reparse.
          if (index < tokens.size()) {
            existingToken = (IMExprToken) tokens.get(index);
            index++;
          } else {
            noreparse = false;
          }
          if (existingToken != null && tokType != existingToken.getType()) {
            noreparse = false;
          }
        }

        if (tokType == endTokenType
            && tok.getCharStart() == endTokenOffset) {
          // A match counts only when the nesting level agrees, except for type 1. Otherwise the
          // end is pushed to the next type-4 token and the expected nesting level is extended over
          // the tokens passed.
          if (tokType != 1
              && tokStm.getNestingLevel() != endNestingCount) {
            int nendIndex = getNextType(tokens, endIndex, 4);
            endNestingCount = getEndNestingLevel(tokens, endIndex + 1,
                nendIndex, endNestingCount);
            endIndex = nendIndex;
            endToken = (IMExprToken) tokens.get(endIndex);
            endTokenType = endToken.getType();
            endTokenOffset = endToken.getCharStart() + fixLen;
            nestingMessed = true;
          } else {
            loop = false;
            incrLexStopped = true;
          }
        } else if (tokType == 1) {
          // Lexing reached type 1: every remaining old token is part of the replaced span.
          loop = false;
          endIndex = tokens.size() - 1;
          // incrLexStopped is set here only when index is 1, meaning a single old token was
          // compared.
          if (index == 1) {
            incrLexStopped = true;
          }
        } else if (tok.getCharStart() >= endTokenOffset) {
          // need to move the endToken later; once the nesting
          // has been disturbed, move it to the next line break
          endOffset = tok.getCharEnd() + 1;

          // Once nesting has been disturbed the end jumps to the next type-4 token; before that it
          // moves to the next token getLexEndIndex accepts past the new token.
          int nendIndex = nestingMessed ? getNextType(tokens, endIndex + 1,
              4) : getLexEndIndex(
              endIndex + 1, endOffset, tokens);

          endNestingCount = getEndNestingLevel(tokens, endIndex + 1, nendIndex,
              endNestingCount);
          endIndex = nendIndex;
          endToken = (IMExprToken) tokens.get(endIndex);
          endTokenType = endToken.getType();
          endTokenOffset = endToken.getCharStart() + fixLen;
        }
      }
    } catch (TokenStreamException e) {
      // Lexing failures return false before tokens is changed, but the pending events have already
      // been taken and cleared.
      MEETPlugin.log(IStatus.ERROR, e.getMessage(), e);
      return false;
    }

    if (DEBUG) {
      System.out.println("Incremental worked");
    }

    long end = System.currentTimeMillis();
    if (DEBUG) {
      System.out.println("Token scan: " + (end - start));
    }
    start = end;
    // Net change in token count. Example: old span 5..9 (5 tokens) replaced by 7 new tokens gives
    // 2, which later tokens use to shift their indices.
    int fixIndex = newTokens.size() - (endIndex - startIndex + 1);
    if (DEBUG) {
      System.out.println("fixIndex: " + fixIndex);
    }

    // Must run before replaceElems: afterwards endIndex + 1 would no longer point at the first
    // unchanged old token.
    fixTokenPositions(endIndex + 1, fixLen, fixIndex, tokens);
    // A count change in the replaced span also forces a reparse, even when every compared type
    // matched.
    noreparse = replaceElems(startIndex, endIndex, tokens, newTokens)
        && noreparse;
    // The event is narrowed to the relexed text, from the widened start to the end of the last new
    // token.
    updateEventBounds(modEvent, startOffset, newTokens);

    end = System.currentTimeMillis();
    if (DEBUG) {
      System.out.println("Token fixup: " + (end - start));
    }
    start = end;
    if (!noreparse) {
      // incrReparse and the event flag tell callers such as forceReparse that root is already up
      // to date.
      incrReparse = true;
      setRoot(parseFromList(tokens));
      end = System.currentTimeMillis();
      modEvent.setModelReparsed(true);
    }

    if (DEBUG) {
      System.out.println("End incremental,  token len: " + tokens.size());
    }
    return true;
  }

  private void updateEventBounds(ModelChangeEvent modEvent, int startOffset,
      List newTokens) {
    if (newTokens.size() > 0) {
      IMExprToken lastAffectedToken = (IMExprToken) newTokens
          .get(newTokens.size() - 1);
      modEvent.setBounds(startOffset, lastAffectedToken.getCharEnd());
    }
  }

  public boolean getIncrLexStopped() {
    return incrLexStopped;
  }

  public boolean getIncrReparse() {
    return incrReparse;
  }

  private void updateContentsIncremental(SourceBuffer outputBuffer, List tokens,
      ModelChangeEvent modEvent, SourceBufferChangeEvent sourceBufferEvent) {

    long startTime = System.currentTimeMillis();
    boolean comparing = true;
    boolean incrementalLexingWorked = false;

    if (fIncrementalLexing) {
      incrementalLexingWorked = incrementalLex(outputBuffer, modEvent, tokens);

      // incrementalLex handles the reparse itself, so success ends the update here.
      if (incrementalLexingWorked) {
        return;
      }
    }

    if (!incrementalLexingWorked) {
      Reader inp;
      // Pending events are discarded: the full relex makes them obsolete.
      synchronized (this) {
        inp = getSourceBufferReader(outputBuffer);
        initializeEventList();
      }

      MExprANTLRLexer lexer = new MExprANTLRLexer(inp);

      lexer.setLexer(inp);

      MExprTokenStream tokStm = new MExprTokenStream(lexer, true);
      tokStm.setTokenWarnings(true);

      IMExprToken tok = null;
      int existingListIndex = 0;
      try {
        int tokType;
        // Walks the new token stream and the old list together until a type-1 token ends the
        // stream.
        do {
          tok = (IMExprToken) tokStm.nextToken();
          tokType = tok.getType();
          IMExprToken existingToken = null;
          if (existingListIndex < tokens.size()) {
            existingToken = (IMExprToken) tokens.get(existingListIndex);
            existingListIndex++;
          } else {
            comparing = false;
          }

          if (comparing) {
            // At the first type change the event is marked reparsed and bounded to that token, and
            // every old token from there on is dropped; new tokens are then appended.
            if (tok.getType() != existingToken.getType()) {
              modEvent.setModelReparsed(true);
              modEvent.setBounds(tok.getCharStart(), tok.getCharEnd());
              comparing = false;
              // get rid of any unused tokens from the list
              tokens.subList(existingListIndex - 1, tokens.size()).clear();
            } else {
              // Matching tokens are replaced in place, so every stored token carries current
              // positions even when no reparse follows.
              tokens.set(existingListIndex - 1, tok);
            }
          }

          if (!comparing) {
            tokens.add(tok);
          }
        } while (tokType != 1);
      } catch (TokenStreamException e) {
        // On a lexing failure the unread old tokens are dropped and a type-1 end token is
        // appended, so the list ends the same way as after a full lex and is always reparsed.
        MEETPlugin.log(IStatus.ERROR, e.getMessage(), e);
        // get rid of any unused tokens from the list
        tokens.subList(existingListIndex, tokens.size()).clear();
        tokens.add(tokStm.makeEOFToken());
        comparing = false;
      }
    }

    long param0 = System.currentTimeMillis();

    // When every token type matched, root is kept as it is.
    if (!comparing) {
      long startRoot = System.currentTimeMillis();

      setRoot(parseFromList(tokens));

      long endRoot = System.currentTimeMillis();
    }

  }

  private boolean tryIncrementalLex(List tokens, ModelChangeEvent modEvent,
      SourceBufferChangeEvent sourceBufferEvent) {
    return true;
  }

  private MExpr parseContents(SourceBuffer buf) {

    try {
      MExprParser generator = new MExprParser();
      MExpr expr = generator.generate(getSourceBufferReader(buf));
      return expr;
    } catch (Exception ex) {
      MEETPlugin.log(IStatus.ERROR, ex.getMessage(), ex);
      return null;
    }
  }

  private MExpr parseContentsIncremental(SourceBuffer buffer, List tokens) {
    // First full lex in incremental mode: every token is appended to tokens until type 1. On a
    // lexing error an end token is appended instead, so tokens always ends with one before
    // parsing.
    Reader inp = getSourceBufferReader(buffer);

    MExprANTLRLexer lexer = new MExprANTLRLexer(inp);

    lexer.setLexer(inp);

    MExprTokenStream tokStm = new MExprTokenStream(lexer, true);
    tokStm.setTokenWarnings(true);

    IMExprToken tok = null;
    try {
      int tokType;
      do {
        tok = (IMExprToken) tokStm.nextToken();
        tokType = tok.getType();
        tokens.add(tok);
      } while (tokType != 1);
    } catch (TokenStreamException e) {
      MEETPlugin.log(IStatus.ERROR, e.getMessage(), e);
      tokens.add(tokStm.makeEOFToken());
    }

    return parseFromList(tokens);
  }

  private Reader getSourceBufferReader(SourceBuffer buffer) {
    // When the buffer is at least as long as the utility's encoded-string length and its prefix of
    // that length is recognised as encoded, only that prefix is read; otherwise the whole text is.
    int len = MExprParserUtilities.encodedStringLength();
    if (len <= buffer.getLength()) {
      String test = buffer.get(0, len);
      if (MExprParserUtilities.isEncodedString(test)) {
        return new StringReader(test);
      }
    }
    return new StringReader(buffer.toString());
  }

  /*
   * Returns the source range of the node, leaving out the head when the head
   * lies at the start or the end of the node.
   */
  public int[] findFullFormRange(MExpr node) {
    // When the head shares its start with the node, the range starts after the head at the token
    // found by getNextStart. When the head shares its end with the node, the range ends at the
    // token found by getLastEnd. Otherwise it is the node's full range.
    int[] range = new int[2];
    int startNode = node.getCharStart();
    int endNode = node.getCharEnd();

    MExpr head = node.head();
    int startHead = head.getCharStart();
    int endHead = head.getCharEnd();

    if (startHead == startNode) {
      range[0] = getNextStart(head);
      range[1] = endPositionFromTokenIndex(node);
    } else if (endHead == endNode) {
      range[0] = startPositionFromTokenIndex(node);
      range[1] = getLastEnd(head);
    } else {
      range[0] = startPositionFromTokenIndex(node);
      range[1] = endPositionFromTokenIndex(node);
    }

    return range;
  }

  // end of the token of type 13 before the node, skipping comments
  int getLastEnd(MExpr node) {
    // Walks back from the node's first token over type-140 tokens; a type-13 token found gives its
    // shifted end, and any other type or the list start falls back to the node's end position.
    int index = node.getCharStart();
    if (!incremental_) {
      return endPositionFromTokenIndex(node);
    }
    if (index >= tokens_.size() || index <= -1) {
      return endPositionFromTokenIndex(node);
    }
    while (true) {
      if (index <= 0) {
        return endPositionFromTokenIndex(node);
      }

      index--;
      IMExprToken tok = (IMExprToken) tokens_.get(index);
      int type = tok.getType();
      if (type == 13) {
        return fixOffset(tok.getCharEnd());
      } else if (type != 140) {
        return endPositionFromTokenIndex(node);
      }
    }
  }

  // start of the token of type 74 or 58 after the node, skipping comments
  // if not incremental then just return the node start
  int getNextStart(MExpr node) {
    // Walks forward from the node's last token over type-140 tokens; a type-74 or type-58 token
    // gives its shifted start, and anything else falls back to the node's start position.
    int index = node.getCharEnd();
    if (!incremental_) {
      return startPositionFromTokenIndex(node);
    }
    if (index >= tokens_.size() || index <= -1) {
      return startPositionFromTokenIndex(node);
    }

    while (true) {
      if (index + 1 >= tokens_.size()) {
        return startPositionFromTokenIndex(node);
      } else {
        index++;
      }

      IMExprToken tok = (IMExprToken) tokens_.get(index);
      int type = tok.getType();
      if (type == 74
          || type == 58) {
        return fixOffset(tok.getCharStart());
      } else if (type != 140) {
        return startPositionFromTokenIndex(node);
      }
    }
  }

  // start of the comma before the node, skipping comments
  public int findPreviousComma(MExpr node) {
    // Same backward walk as getLastEnd but looks for a type-77 token and returns its shifted
    // start.
    int index = node.getCharStart();
    if (!incremental_) {
      return startPositionFromTokenIndex(node);
    }
    if (index >= tokens_.size() || index <= -1) {
      return startPositionFromTokenIndex(node);
    }

    while (true) {
      if (index <= 0) {
        return startPositionFromTokenIndex(node);
      }

      index--;
      IMExprToken tok = (IMExprToken) tokens_.get(index);
      int type = tok.getType();
      if (type == 77) {
        return fixOffset(tok.getCharStart());
      } else if (type != 140) {
        return startPositionFromTokenIndex(node);
      }
    }
  }

  public int[] getSourceRange(MExpr e) {
    // Returns null for a null node or when either position is negative, so callers need only one
    // null check.
    if (e == null) {
      return null;
    }

    int[] retValue = new int[2];
    retValue[0] = startPositionFromTokenIndex(e);
    retValue[1] = endPositionFromTokenIndex(e);

    if (retValue[0] < 0 || retValue[1] < 0) {
      return null;
    }

    return retValue;
  }

  // if not incremental then just return the token index
  public int startPositionFromTokenIndex(MExpr node) {
    // In incremental mode the node's start is a token index; indices outside tokens_ are returned
    // unchanged.
    int index = node.getCharStart();
    if (!incremental_) {
      return index;
    }
    if (index >= tokens_.size() || index <= -1) {
      return index;
    }

    IMExprToken tok = (IMExprToken) tokens_.get(index);
    // Taking the smaller of the two token offsets yields the start even for a token whose end lies
    // before its start.
    int res = Math.min(tok.getCharStart(), tok.getCharEnd());
    return fixOffset(res);
  }

  // if not incremental then just return the token index
  public int endPositionFromTokenIndex(MExpr node) {
    // Mirrors startPositionFromTokenIndex, using the larger token offset and the node's end index.
    int index = node.getCharEnd();
    if (!incremental_) {
      return index;
    }
    if (index >= tokens_.size() || index <= -1) {
      return index;
    }

    IMExprToken tok = (IMExprToken) tokens_.get(index);
    return fixOffset(Math.max(tok.getCharEnd(), tok.getCharStart()));
  }

  // if not incremental then just return the symbol name
  protected String textFromTokenIndex(MSymbol node) {
    // The text is read from the token at the node's end index, so it reflects the current buffer
    // even when the node's stored name is stale.
    int index = node.getCharEnd();
    if (!incremental_) {
      return node.symbolName();
    }
    if (index >= tokens_.size() || index <= -1) {
      return node.symbolName();
    }

    IMExprToken tok = (IMExprToken) tokens_.get(index);
    return tok.getText();
  }

  // if not incremental then just return null
  protected IMExprToken tokenFromTokenIndex(MSymbol node) {
    // Returns the raw token at the node's end index, with no offset shift.
    int index = node.getCharEnd();
    if (!incremental_) {
      return null;
    }
    if (index >= tokens_.size() || index <= -1) {
      return null;
    }

    return (IMExprToken) tokens_.get(index);
  }

  // if not incremental then just return -1
  protected int indexFromTokenIndex(MSymbol node) {
    // Returns the node's end index when it is a valid token index, or -1; local-variable maps are
    // keyed by this value.
    int index = node.getCharEnd();
    if (!incremental_) {
      return -1;
    }
    if (index >= tokens_.size() || index <= -1) {
      return -1;
    }

    return index;
  }

  // if not incremental then just return -1
  protected int startIndexFromTokenIndex(MExpr node) {
    // Start-index counterpart used for slot variables.
    int index = node.getCharStart();
    if (!incremental_) {
      return -1;
    }

    if (index >= tokens_.size() || index <= -1) {
      return -1;
    }

    return index;
  }

  private MExpr parseFromList(List tokens) {
    // Parses the current token list with an error listener that records each syntax error as
    // character offsets; any exception is logged and yields null.
    TokenStreamToListAdapter storedStream = new TokenStreamToListAdapter(tokens);

    MExprANTLRParser parser = new MExprANTLRParser(storedStream);
    parser.setParser(storedStream);
    parser.setMaxParseDepth(90); // This limits the recursion depth when
    // parsing

    try {
      // Reset before parsing, so a failed parse still leaves only the errors of this attempt.
      errors_ = new ArrayList();
      ErrorListener listener = new ErrorListener() {
        public void errorHappened(String description, String tokenText,
            int type, IMExprToken start, IMExprToken end) {
          int startPosition = 0;
          int endPosition = 0;
          if (start != null) {
            startPosition = start.getCharStart();
          }
          if (end != null) {
            endPosition = end.getCharEnd();
          } else{//constructed to be non-negative for highlighting
            // With no end token the error spans from its start, so the range is never negative.
            endPosition = startPosition;
          }
          errors_.add(new SyntaxError(description, tokenText, type,
              startPosition, endPosition));
        }

        public void seriousParseError(String desc) {
          MEETPlugin.log(IStatus.ERROR, desc, null);
        }
      };

      parser.setErrorListener(listener);
      storedStream.setErrorListener(listener);
      MExpr retValue = parser.topexpr();
      // Normalizes the result so the root always has the Package head: a null-operator result
      // becomes an empty Package, and any other non-Package result is wrapped in one.
      if (retValue instanceof MOperator && retValue.sameQ(MExpr.NULLexpr)) {
        // if all packages in the file are empty
        retValue = new MNormal(MExpr.PACKAGEexpr);
      } else {
        // wrap the result so that the root always looks like a package
      	if ( !retValue.head().equals(MExpr.PACKAGEexpr) ) {
      	  retValue = new MNormal(MExpr.PACKAGEexpr,retValue);
      	}
      }

      return retValue;
    } catch (Exception e) {
      MEETPlugin.log(IStatus.ERROR, e.getMessage(), e);
    }
    return null;
  }

  public Collection getErrors() {
    return errors_;
  }

  // this has to be calculated beforehand
  public Collection getVariableErrors() {
    // Only filled while local variables are being computed, so this is empty until
    // updateLocalVariables has run for the current root.
    if (unusedVariableMap_ == null) {
      return new ArrayList();
    }

    return unusedVariableMap_.values();
  }

  /**
   * Collects local variable data during a scoping walk: it fills variableList and the model's
   * localVariablesMap_, unusedVariableMap_ and localVariableConstructNameMap_. topConstruct tracks
   * the outermost normal expression being visited.
   */
  class FindLocalVariableVisitor extends ScopingVisitor implements
      LocalVariableVisitor {

    List variableList = new ArrayList();
    MNormal topConstruct;
    LocalVariableMap variableMap;
    VariableComparator comparator = new VariableComparator();

    public List getVariableList() {
      // Sorts in place by start index before returning, so callers see variables in source order.
      Collections.sort(variableList, comparator);
      return variableList;
    }

    public boolean visitNormal(MNormal arg0) {
      return true;
    }

    public void registerVariable(MSymbol msym, String symName) {
      // A conflict is recorded when an enclosing scope already defines the name.
      ScopedVariable var = getScopedVariable(symName);
      boolean conflict = var != null;
      Integer tokIndex = new Integer(indexFromTokenIndex(msym));
      variableList.add(new VariableData(msym, symName, topConstruct, true,
          conflict));
      localVariablesMap_.put(tokIndex, new LocalVariableDeclaration(symName,
          topConstruct));
      // A variable declared at this token again is no longer reported as unused.
      if (unusedVariableMap_ != null) {
        unusedVariableMap_.remove(tokIndex);
      }
    }

    public void unregisterVariable(ScopedVariable var, MExpr h) {
      // Used variables, and variables of Function, Condition or the shared Block symbol, are never
      // reported.
      if (var.isUsed()) {
        return;
      }

      if (h.sameQ(MExpr.FUNCTIONexpr) || h.sameQ(MExpr.CONDITIONexpr)
          || h.sameQ(BlockExpr)) {
        return;
      }

      MSymbol sym = var.getVariable();
      if (unusedVariableMap_ == null) {
        unusedVariableMap_ = new HashMap();
      }

      int index = indexFromTokenIndex(sym);
      // Without a token, as in non-incremental mode, no error is recorded.
      IMExprToken tok = tokenFromTokenIndex(sym);
      if (tok == null) {
        return;
      }
      int startPosition = tok.getCharStart();
      int endPosition = tok.getCharEnd();
      boolean isArgument = false;

      // hack to see if it's probably an argument
      if (h.sameQ(MExpr.SETexpr) || h.sameQ(MExpr.SETDELAYEDexpr)
          || h.sameQ(MExpr.TAGSETexpr) || h.sameQ(MExpr.TAGSETDELAYEDexpr)
          || h.sameQ(MExpr.UNSETexpr) || h.sameQ(MExpr.TAGUNSETexpr)
          || h.sameQ(MExpr.RULEexpr) || h.sameQ(MExpr.RULEDELAYEDexpr)) {
        // Under assignment or rule heads the variable is flagged as probably an argument, which
        // the VariableError carries.
        isArgument = true;
      }

      SyntaxError error = new VariableError(tok.getText(), isArgument,
          startPosition, endPosition);
      // Keyed by token index, so a later report for the same token replaces the earlier one.
      unusedVariableMap_.put(new Integer(index), error);
    }

    public boolean visitScopingConstruct(MExpr body, List vars, MExpr root) {
      // Records the construct's head name under its token index for checkVars; non-symbol heads
      // are not recorded.
      MExpr head = root.head();
      if (head instanceof MSymbol) {
        MSymbol name = (MSymbol) head;
        int tokIndex = indexFromTokenIndex(name);
        localVariableConstructNameMap_.put(new Integer(tokIndex), name
            .symbolName());
      }
      // The body is walked with a fresh map for its scope, and the outer map is restored
      // afterwards; returning false signals that the body has been handled here.
      LocalVariableMap o_variableMap = variableMap;
      variableMap = new LocalVariableMap(this);
      body.accept(this);
      variableMap = o_variableMap;
      return false;
    }

    public String getSymbolName(MSymbol sym) {
      return textFromTokenIndex(sym);
    }

    public boolean visit(MNormal e) {
      // Only the outermost normal expression is kept as topConstruct, and it is restored after the
      // subtree so siblings see the right value.
      MNormal origTopConstruct = topConstruct;
      if (topConstruct == null) {
        topConstruct = e;
      }

      boolean res = super.visit(e);
      topConstruct = origTopConstruct;
      return res;
    }

    public void addSlotVariable(MNormal slot) {
      // Slot variables are named by their string form and keyed by their start token index.
      int tokIndex = startIndexFromTokenIndex(slot);
      boolean conflict = false;

      String name = slot.toString();
      variableList.add(new VariableData(slot, name, topConstruct, false,
          conflict));
      localVariablesMap_.put(new Integer(tokIndex),
          new LocalVariableDeclaration(name, topConstruct));
    }

    public void visitSymbol(ScopedVariable locData, String name, MSymbol e) {
      int tokIndex = indexFromTokenIndex(e);
      // Negative indices occur outside incremental mode or for nodes without tokens; they are
      // skipped.
      if (tokIndex < 0) {
        return;
      }

      // Symbols not bound locally map to the current scope's LocalVariableMap; bound ones get a
      // LocalVariable entry and are added to the list.
      if (locData == null) {
        localVariablesMap_.put(new Integer(tokIndex), variableMap);
      } else {
        variableList.add(new VariableData(e, name, topConstruct));
        localVariablesMap_.put(new Integer(tokIndex), new LocalVariable(name,
            topConstruct, locData.canBindSequence()));
      }
    }

    class VariableComparator implements Comparator {

      public int compare(Object arg0, Object arg1) {
        VariableData v1 = (VariableData) arg0;
        VariableData v2 = (VariableData) arg1;
        // Orders by start index; equal starts return -1 rather than 0, so ties are never treated
        // as equal.
        int start1 = v1.fVariable.getCharStart();
        int start2 = v2.fVariable.getCharStart();

        if (start1 == start2) {
          // bizarre bug caused by duplicate callbacks; rare
          return -1;
        } else if (start1 < start2) {
          return -1;
        } else if (start1 > start2) {
          return 1;
        }

        return 0;
      }

    }

  }

  LocalVariableVisitor getLocalVariableVisitor() {
    // A fresh visitor per call, so lists and topConstruct never carry over between walks.
    return new FindLocalVariableVisitor();
  }

  public List getLocalVariables() {
    // Builds the list first if needed; the returned list is shared and may be patched by
    // updateLocalVariableList.
    updateLocalVariables();

    return localVariables_;
  }

  synchronized void updateLocalVariables() {
    // Rebuilt when either the map or the list is missing. A null root gives empty maps and an
    // empty list, so callers can rely on non-null fields afterwards.
    if (localVariablesMap_ == null || localVariables_ == null) {
      if (root != null) {
        localVariablesMap_ = new HashMap();
        localVariableConstructNameMap_ = new HashMap();
        LocalVariableVisitor locVar = getLocalVariableVisitor();
        root.accept(locVar);
        localVariables_ = locVar.getVariableList();
      } else {
        localVariablesMap_ = new HashMap();
        localVariableConstructNameMap_ = new HashMap();
        localVariables_ = new ArrayList();
      }
    }
  }

  public int getTokenIndexForOffset(int offset) {
    // Binary search over token starts; an offset in a gap between tokens maps to the following
    // token. Example: tokens [0..2], [4..6], [8..9]; offset 3 tests token 1, finds token 0 ending
    // at 2 before it, and returns 1.
    int size = tokens_.size() - 1;
    int min = 0;
    int max = size;
    int pos = max / 2;

    // binary search over the tokens
    if (offset <= ((IMExprToken) tokens_.get(0)).getCharStart()) {
      // Offsets at or before the first token clamp to 0, and, next, offsets at or after the last
      // token's start clamp to the last index.
      return 0;
    }

    if (offset >= ((IMExprToken) tokens_.get(size)).getCharStart()) {
      return size;
    }

    // Moves toward higher or lower indices like findRootExpressionAtPosition, jumping to max when
    // the midpoint stops moving.
    while (min < max) {
      IMExprToken tok = (IMExprToken) tokens_.get(pos);
      if (tok.getCharStart() <= offset) {
        if (offset <= tok.getCharEnd()) {
          return pos;
        }

        if (pos < size
            && offset < ((IMExprToken) tokens_.get(pos + 1)).getCharStart()) {
          return pos + 1;
        }

        int oldpos = pos;
        pos = (max + pos) / 2;
        if (pos == oldpos) {
          pos = max;
        }
        min = oldpos;
      } else {
        if (pos > 0 && ((IMExprToken) tokens_.get(pos - 1)).getCharEnd() < offset) {
          return pos;
        }

        int oldpos = pos;
        pos = (pos + min) / 2;
        max = oldpos;
      }
    }

    // Reached only if the loop exits without a match; checkVars returns null for this case.
    MEETPlugin.log(IStatus.ERROR, "Binary search error.", null);
    return -1;
  }

  // return the range that can be redrawn
  public ModelRegion checkVars(int offset, int length) {
    // rescan all local variables and check if syntax bindings have changed at
    // all

    updateLocalVariables();

    // Length 0 and 1 both map to the same single token because the end uses max(length - 1, 0).
    int minTokenInd = getTokenIndexForOffset(offset);
    int maxTokenInd = getTokenIndexForOffset(offset + Math.max(length - 1, 0));

    if (minTokenInd == -1 || maxTokenInd == -1) {
      return null;
    }

    // find what symbols need rescanning
    List rescan = new ArrayList();

    int minOffset = -1;
    int maxOffset = -1;
    MNormal lastConstruct = null;

    // the region doesn't only need to be redrawn if variable uses change;
    // the operators in that area may need their coloring changed too,
    // so for now we redraw everything in the range that's not a comment
    boolean redrawQ = false;
    int lastEnd = -1;

    // Marks a redraw for any token other than types 140 and 99. For types 86 and 104 it rechecks
    // variable bindings and tracks the widest affected range.
    for (int i = minTokenInd; i <= maxTokenInd; i++) {
      IMExprToken tok = (IMExprToken) tokens_.get(i);
      int type = tok.getType();

      if (type != 140
          && type != 99) {
        redrawQ = true;
      }

      // only interested in symbols at this point
      if (type == 86
          || type == 104) {
        // Tokens without a tester entry take no part in binding checks, but may still be checked
        // as construct names below.
        LocalVariableTester tester = (LocalVariableTester) localVariablesMap_
            .get(new Integer(i));

        if (tester != null) {
          MExpr eConstruct = tester.getConstruct();
          if (eConstruct != null) {
            lastEnd = endPositionFromTokenIndex(eConstruct);
          }

          // The construct the tester reports for the current text, if any, is rescanned; minOffset
          // is fixed by the first token that has a tester.
          MNormal construct = tester.rescanConstruct(tok.getText());
          if (minOffset == -1) {
            minOffset = tok.getCharStart();
          }

          // Extends the range to the tester's length when it exceeds the token. Example: token
          // [20..22] (length 3) with tester length 5 gives testMax 25.
          int len = tok.getCharEnd() - tok.getCharStart() + 1;
          int testlen = tester.length(tok.getText());
          int testMax;
          if (testlen > len) {
            testMax = tok.getCharStart() + testlen;
          } else {
            testMax = tok.getCharEnd();
          }

          if (construct != null) {
            // A declaration may change bindings across its whole construct, so the range extends
            // to the construct's end.
            if (tester.declareQ()) {
              // a declaration scope maybe has changed
              testMax = endPositionFromTokenIndex(construct);
            }
            // Only consecutive duplicates are skipped, so a construct can appear in rescan more
            // than once.
            if (construct != lastConstruct) {
              rescan.add(construct);
            }

            lastConstruct = construct;
          }

          if (testMax > maxOffset) {
            maxOffset = testMax;
          }
        }

        // now check for Module[ and friends that have changed the name to
        // something else
        MExpr construct = null;
        // Detects a Module, With or Block token with no recorded name, or a recorded construct
        // whose name has changed; both rescan the enclosing root expression.
        String name = (String) localVariableConstructNameMap_
            .get(new Integer(i));
        String tokName = tok.getText();
        if (name == null) {
          if ("Module".equals(tokName) || "With".equals(tokName)
              || "Block".equals(tokName)) {
            // The token now names a scoping construct, so its root expression is refreshed and
            // queued for rescanning.
            construct = fixMExprAtToken(tok);
            rescan.add(construct);
            localVariableConstructNameMap_.put(new Integer(i), name);
          }
        } else if (!name.equals(tokName)) {
          // previous item was a construct but now its name has changed.
          // Set it to null not because it's not a module
          // but because it shouldn't be used
          construct = fixMExprAtToken(tok);
          // The stored name is set to null so this token is no longer treated as a construct.
          rescan.add(construct);
          localVariableConstructNameMap_.put(new Integer(i), null);
        }

        // minOffset is lowered to the construct token if needed, and maxOffset is raised to the
        // construct's end.
        if (construct != null) {
          if (minOffset == -1) {
            minOffset = tok.getCharStart();
          } else if (tok.getCharStart() < minOffset) {
            minOffset = tok.getCharStart();
          }

          int testMax = endPositionFromTokenIndex(construct);
          if (maxOffset < testMax) {
            maxOffset = testMax;
          }
        }
      }
    }

    // rescan each of the constructs
    for (Iterator iter = rescan.iterator(); iter.hasNext();) {
      // Each queued construct replaces its own entries in localVariables_ while keeping their
      // position in the list.
      MExpr construct = (MExpr) iter.next();
      updateLocalVariableList(construct);
    }

    // When every token was of type 140 or 99 a region flagged not to redraw is returned, even if
    // no offsets were found.
    if (!redrawQ) {
      return new ModelRegion(minOffset, Math.max(maxOffset, lastEnd) - minOffset
          + 1, redrawQ);
    }

    // Nothing affected: returns null so no redraw is requested.
    if (minOffset == -1 || maxOffset == -1) {
      return null;
    }

    return new ModelRegion(minOffset, Math.max(maxOffset, lastEnd) - minOffset
        + 1, redrawQ);
  }

  MExpr fixMExprAtToken(IMExprToken tok) {
    // Finds the root part containing the token and refreshes each of its symbol names from current
    // token text before the local-variable walk.
    int rootPos = findRootExpressionAtPosition(tok.getCharStart());
    MExpr construct = root.part(rootPos);

    FixParseVisitor visitor = new FixParseVisitor();
    construct.accept(visitor);

    // A compound root is narrowed to its first part.
    if (construct.head().sameQ(MExpr.COMPOUNDEexpr) && construct.length() > 0) {
      construct = construct.part(1);
    }

    return construct;
  }

  public void checkMSymbol(MSymbol e) {
    // Overwrites the stored name with the text of the token at the symbol's start index; negative
    // indices are left alone.
    int pos = e.getCharStart();

    if (pos < 0) {
      return;
    }

    String tokText = ((IMExprToken) tokens_.get(pos)).getText();
    e.setSymbolName(tokText);
  }

  /**
   * Visits all nested parts and only touches symbols, renaming them from current tokens.
   */
  class FixParseVisitor implements MExprVisitor {

    public void visit(MInteger e) {
    }

    public boolean visit(MNormal e) {
      return true;
    }

    public void visit(MReal e) {
    }

    public void visit(MString e) {
    }

    public void visit(MSymbol e) {
      checkMSymbol(e);
    }

    public void visit(MTypeset e) {
    }

  }

  void updateLocalVariableList(MExpr varConstruct) {
    // Recomputes variables for one construct and splices them into localVariables_ in place of the
    // run of entries whose root is that same object.
    LocalVariableVisitor locVarVisitor = getLocalVariableVisitor();
    varConstruct.accept(locVarVisitor);

    List newLocalVars = locVarVisitor.getVariableList();

    synchronized (localVariables_) {// a coarse lock but better than nothing
      // until we know a better solution

      ListIterator iter = localVariables_.listIterator();

      boolean foundConstruct = false;

      // Removes the contiguous run belonging to varConstruct and stops at the first entry after
      // it; if none is found, the iterator ends at the list's end and the new entries are
      // appended.
      while (iter.hasNext()) {
        VariableData var = (VariableData) iter.next();

        if (var.fRoot == varConstruct) { // these are the same objects
          iter.remove();
          foundConstruct = true;
        } else if (foundConstruct) {
          // Stepping back makes iter.add insert before the first entry that follows the removed
          // run.
          iter.previous();
          break;
        }
      }

      for (Iterator newVarIter = newLocalVars.iterator(); newVarIter.hasNext();) {
        iter.add(newVarIter.next());
      }
    }
  }

  // lexically finds the token around the corresponding index
  public IMExprToken getTokenForOffset(int offset) {
    int index = getTokenIndexForOffset(offset);

    if (index == -1) {
      return null;
    }

    IMExprToken tok = (IMExprToken) tokens_.get(index);
    // makes sure the token is really at the offset
    if (tok.getCharStart() <= offset && offset <= tok.getCharEnd()) {
      return tok;
    }

    return null;
  }

  public IMExprToken getToken(int index) {
    // Returns null instead of throwing for indices outside the token list.
    if (index < 0 || index >= tokens_.size()) {
      return null;
    }
    return (IMExprToken) tokens_.get(index);
  }

  public boolean isMultiArgVariable(MSymbol sym) {
    updateLocalVariables();
    // Treats the symbol's start as a token index, which holds in incremental mode.
    int index = sym.getCharStart();
    LocalVariableTester tester = (LocalVariableTester) localVariablesMap_
        .get(new Integer(index));

    if (tester == null) {
      return false;
    }

    return tester.canSequenceBind();
  }

  public boolean isRegionAtSymbol(int offset, int len) {
    // lexically finds the token around the corresponding region

    if (len == 0) {
      return false;
    }

    IMExprToken tok = getTokenForOffset(offset);

    if (tok == null) {
      return false;
    }

    // length isn't equal to symbol length...
    if (tok.getCharEnd() != offset + len - 1) {
      return false;
    }

    if (tok.getType() == 86) {
      return true;
    }

    return false;
  }

  public int fixOffset(int offset) {
    // Shifts an offset by each queued event that ends at or before it, by that event's size
    // change. Example: an event at 10 replacing 3 chars with 5 moves offset 50 to 52, while offset
    // 11 inside the replaced text stays 11.
    SourceBufferChangeEvent[] array = getEventArray();
    for (int i = 0; i < array.length; i++) {
      int eventOffset = array[i].getOffset();
      int eventLength = array[i].getLength();
      int textLength = array[i].getTextLength();
      int len = textLength - eventLength;

      if (offset >= eventOffset + eventLength) {
        offset += len;
      }
    }

    return offset;
  }

  // Some code to gather events
  void initializeEventList() {
    synchronized (this) {
      // Replacing the list drops every queued event; callers do this once they have taken the
      // events or relexed everything.
      eventList_ = new LinkedList();
    }
  }

  /**
   * Shared empty result so fixOffset and getTextFix callers need no null checks.
   */
  final static SourceBufferChangeEvent[] EMPTY_EVENTS_ARRAY = new SourceBufferChangeEvent[0];

  SourceBufferChangeEvent[] getEventArray() {
    // Returns a snapshot copy, so later addDocumentEvent calls do not change an array already
    // handed out.
    synchronized (this) {
      if (eventList_.size() == 0) {
        return EMPTY_EVENTS_ARRAY;
      }

      return (SourceBufferChangeEvent[]) eventList_
          .toArray(new SourceBufferChangeEvent[eventList_.size()]);
    }
  }

  boolean eventsPending() {
    // Requires initializeEventList to have run; eventList_ is null before that.
    synchronized (this) {
      return eventList_.size() > 0;
    }
  }

  public void addDocumentEvent(SourceBufferChangeEvent event) {
    // Queues the event without lexing; until a relex takes it, fixOffset shifts positions through
    // it.
    synchronized (this) {
      eventList_.add(event);
    }
  }

  void addToCache(Expression e, Map map) {
    // Maps each MExpr to its Expression, then recurses through parts 0 to length, heads included;
    // non-normal expressions end the recursion.
    MExpr mexpr = e.getRootNode();

    map.put(mexpr, e);

    if (e.normalQ() == false) {
      return;
    }

    for (int i = 0; i <= e.length(); i++) {
      addToCache(e.part(i), map);
    }
  }

  void createExpressionMExprCache() {
    // Built from all root expressions and stored only when complete, replacing any earlier map.
    Map map = new HashMap();
    List exprs = getAllRootExpressions();
    for (Iterator iter = exprs.iterator(); iter.hasNext();) {
      Expression e = (Expression) iter.next();
      addToCache(e, map);
    }

    ExpressionMExprCache_ = map;
  }

  public Expression getExpression(MExpr e) {
    // Built lazily per root; unknown nodes return null.
    if (ExpressionMExprCache_ == null) {
      createExpressionMExprCache();
    }

    return (Expression) ExpressionMExprCache_.get(e);
  }

  /**
   * Visitor that also yields the sorted variables it collected.
   */
  interface LocalVariableVisitor extends MExprVisitor {
    List getVariableList();
  }

  public SourceBuffer getSourceBuffer() {
    return outputBuffer_;
  }
  
  public SourceMetadata getMetadata() {
    // A new metadata object is created on each call, sharing the cached comment list.
    return new SourceMetadata(getAllComments());
  }
}
