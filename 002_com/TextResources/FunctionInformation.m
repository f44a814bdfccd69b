(* Function information of the built-in functions, read by MathematicaProjectModelManager when the
   Mathematica installation has none: one list of {context, {entry, ...}}; an entry is
   {"name", {{argument patterns of a call}, {syntax}, "reference"}, {option names}}. *)
{
	{"System`", {
		{"Block", {{vars_, expr_}, {"Block[{x, y, ...}, expr]"}, "ref/Block"}},
		{"If", {{condition_, t_, f_., u_.}, {"If[condition, t, f]"}, "ref/If"}},
		{"Length", {{expr_}, {"Length[expr]"}, "ref/Length"}},
		{"Map", {{f_, expr_, levelspec_., OptionsPattern[]}, {"Map[f, expr]", "Map[f, expr, levelspec]"}, "ref/Map"}, {Heads}},
		{"Module", {{vars_, expr_}, {"Module[{x, y, ...}, expr]"}, "ref/Module"}},
		{"Plot", {{f_, {x_, xmin_, xmax_}, OptionsPattern[]}, {"Plot[f, {x, xmin, xmax}]"}, "ref/Plot"}, {AxesLabel, PlotLabel, PlotRange, PlotStyle}},
		{"Print", {{expr___}, {"Print[expr]"}, "ref/Print"}},
		{"Select", {{list_, crit_, n_.}, {"Select[list, crit]", "Select[list, crit, n]"}, "ref/Select"}},
		{"Sin", {{z_}, {"Sin[z]"}, "ref/Sin"}},
		{"Sort", {{list_, p_.}, {"Sort[list]", "Sort[list, p]"}, "ref/Sort"}},
		{"StringJoin", {{s___}, {"StringJoin[s1, s2, ...]"}, "ref/StringJoin"}},
		{"Table", {{expr_, iterators__}, {"Table[expr, {i, imax}]", "Table[expr, {i, imin, imax}]"}, "ref/Table"}},
		{"With", {{vars_, expr_}, {"With[{x = x0, ...}, expr]"}, "ref/With"}}
	}}
}
