(* Parallel-kernel support of the workbench's launch, for kernels of version 7 and later: the
   workbench loads it into the kernel it launches; it holds no definitions yet. *)

BeginPackage["MEETParallel`MEETParallel`"]

EndPackage[]
