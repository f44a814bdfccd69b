(* Format of the fields of a SubmissionInfo.m, as the PacletInfo editor and the new submission info wizard check them. *)
ExpressionSpec[
	SubmissionDescription -> Regexp["(?s).*\\S.*"],
	AdditionalRequirements -> Regexp["(?s).*"],
	KeyFeatures -> Regexp["(?s).*"],
	NewInVersion -> Regexp["(?s).*"],
	Price -> Regexp["([0-9]+(\\.[0-9][0-9])?)?"],
	SearchTerms -> Regexp["(?s).*"]
]

RuleErrorMessages[
	SubmissionDescription -> "The description must be given.",
	AdditionalRequirements -> "The additional requirements can be any text.",
	KeyFeatures -> "The key features can be any text.",
	NewInVersion -> "The news of this version can be any text.",
	Price -> "The price must be a number, such as 25 or 19.95, or empty.",
	SearchTerms -> "The search terms can be any text, separated by commas."
]
