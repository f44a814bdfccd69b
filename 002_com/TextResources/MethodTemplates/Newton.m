(* Newton's method: XXFUNCTIONXX[f, x0] approximates a root of the function f, starting at x0. *)

XXFUNCTIONXX[f_, x0_?NumericQ, tol_:10^-10, maxIter_:100] :=
	FixedPoint[# - f[#]/f'[#] &, N[x0], maxIter, SameTest -> (Abs[#1 - #2] < tol &)]
