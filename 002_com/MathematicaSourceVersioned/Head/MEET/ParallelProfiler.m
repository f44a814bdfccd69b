(* The profiler of parallel evaluations, for kernels of version 7 and later: the workbench loads it
   into the kernel it launches; it holds no definitions yet. *)

BeginPackage["MEETParallel`ParallelProfiler`"]

EndPackage[]
