package com.apptimize;

// The test being walked for instance values
class WorkspaceFilter extends IdentityTestDefinitionTransformer {
}
