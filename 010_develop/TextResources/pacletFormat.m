(* Format of the fields of a PacletInfo.m, as the PacletInfo editor checks them. *)
ExpressionSpec[
	PacletName -> Regexp["[A-Za-z][A-Za-z0-9]*"],
	PacletCreator -> Regexp["(?s).*"],
	PacletVersion -> Regexp["[0-9]+(\\.[0-9]+)*"],
	WolframVersion -> Regexp["[0-9]+(\\.[0-9]+)*\\+?"],
	Description -> Regexp["(?s).*"]
]

RuleErrorMessages[
	PacletName -> "The paclet name must start with a letter and hold only letters and digits.",
	PacletCreator -> "The creator can be any text.",
	PacletVersion -> "The version must be numbers separated by dots, such as 1.0.2.",
	WolframVersion -> "The Wolfram version must be a version number, optionally followed by +, such as 10.0+.",
	Description -> "The description can be any text."
]
