(* Euler's method: XXFUNCTIONXX[f, {t0, y0}, h, n] takes n steps of size h for y'[t] == f[t, y[t]]
   from y[t0] == y0 and gives the list of points {t, y}. *)

XXFUNCTIONXX[f_, {t0_, y0_}, h_, n_Integer] :=
	NestList[{#[[1]] + h, #[[2]] + h f[#[[1]], #[[2]]]} &, N[{t0, y0}], n]
