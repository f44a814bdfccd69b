(* Bisection: XXFUNCTIONXX[f, a, b] approximates a root of the function f between a and b,
   where f[a] and f[b] differ in sign. *)

XXFUNCTIONXX[f_, a0_?NumericQ, b0_?NumericQ, tol_:10^-10] :=
	Module[{a = N[a0], b = N[b0], m},
		While[Abs[b - a] > tol,
			m = (a + b)/2;
			If[Sign[f[m]] == Sign[f[a]], a = m, b = m]
		];
		(a + b)/2
	]
