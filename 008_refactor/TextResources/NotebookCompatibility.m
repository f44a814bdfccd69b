(* Code that older versions accepted and newer ones replace: {category, {pattern :> replacement, ...}}, ... *)
{
	{"Dates", {
		Date[] :> DateList[],
		ToDate[t_] :> DateList[t],
		FromDate[d_] :> AbsoluteTime[d]
	}},
	{"Random Numbers", {
		Random[] :> RandomReal[],
		Random[Integer, {min_, max_}] :> RandomInteger[{min, max}],
		Random[Real, {min_, max_}] :> RandomReal[{min, max}]
	}},
	{"Evaluation", {
		Release[expr_] :> Evaluate[expr]
	}},
	{"Graphics Options", {
		(TextStyle -> style_) :> BaseStyle -> style
	}}
}
