// Init script for the rebel.xml generation the IDE runs ("generateRebel
// -Prebel.rebelXmlDirectory=<folder>"): when that property is given, each rebel.xml among the outputs
// of a project's generateRebel task is copied into the folder once the task has run.
allprojects {
  tasks.matching { it.name == 'generateRebel' }.all { task ->
    task.doLast {
      def dir = project.findProperty('rebel.rebelXmlDirectory')
      if (dir) {
        task.outputs.files.asFileTree.matching { include '**/rebel.xml' }.each { file ->
          project.copy {
            from file
            into dir
          }
        }
      }
    }
  }
}
